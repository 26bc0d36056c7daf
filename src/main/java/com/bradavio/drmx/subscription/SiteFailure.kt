package com.bradavio.drmx.subscription

/** An error answer of the customer site: its "code" and "title". */
class SiteFailure(val code: String, message: String) : Exception(message)
