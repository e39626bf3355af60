package com.teldelor.demo.tools

/**
 * The server refused the session's credentials (an invalid token, or a deleted user). It is not an
 * IOException, so callers can tell it apart from a failed transfer.
 */
class UnauthorizedException(message: String) : Exception(message)
