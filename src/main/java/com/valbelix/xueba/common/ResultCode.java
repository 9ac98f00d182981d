package com.valbelix.xueba.common;

/**
 * Outcome of a background task that reports only success or failure.
 */
public enum ResultCode {
	RESULT_OK,
	RESULT_ERROR
}
