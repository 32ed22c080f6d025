package requests

/** A request's plain part ([first], Unit when it has none) with its secure part ([second]). */
data class RequestPair<A, B>(val first: A, val second: B)
