/*
 * Lists the SDK's error codes, of which there is one, for a generic exception.
 */
package errors

enum class ErrorCode { GENERIC_EXCEPTION }
