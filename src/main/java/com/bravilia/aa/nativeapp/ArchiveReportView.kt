/*
 * Display state for one archived report: details once loaded, loading flag, optional
 * string-resource message, photo and highlighted article.
 */
package com.bravilia.aa.nativeapp

import androidx.annotation.StringRes

data class ArchiveReportView(
	val report: ArchivedReport,
	val details: ArchivedReportDetails? = null,
	val loading: Boolean = true,
	@param:StringRes val message: Int? = null,
	val photo: ArchivePhotoView? = null,
	val highlightedArticle: String? = null,
)
