package com.obvizo.v2.core.data.images.models

import kotlinx.coroutines.Job

/**
 * Set on an ImageView (tag R.id.GBImageRequestTag) for its latest image request: the request's
 * Job and its unique id.
 */
class GBImageRequestTag(val mJob: Job, val mImageStringTag: String)
