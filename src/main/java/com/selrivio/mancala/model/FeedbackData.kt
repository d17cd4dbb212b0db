/*
 * Immutable pair of an email address and a feedback text.
 */
package com.selrivio.mancala.model

class FeedbackData(val email: String, val feedback: String)
