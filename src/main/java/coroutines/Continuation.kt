package coroutines

/** What ContinuationInterceptor wraps: a continuation of a coroutine that returns a T. */
public interface Continuation<in T>
