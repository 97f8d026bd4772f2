// Stand-in for the Kdi dependency-injection library (not Kdi itself): the members 002_kdi calls,
// and the smallest start a user needs. This file: the exception a failed lookup throws.
package tech.callabex.kdi

class KdiException(message: String) : Exception(message)
