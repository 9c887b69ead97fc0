package com.gardeto.launcher.ui

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/** Cached result of linking one dynamic call site: the linked value, or the error linking raised. */
private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
    /**
     * A cached failure is rethrown on every call, so a call site that failed to link keeps failing
     * the same way.
     */
    fun get(): Any? {
        error?.let { throw it }
        return value
    }

    companion object {
        val cells = AtomicReferenceArray<CallSiteLinkage>(6)

        /**
         * Stores the result for [cell] unless another thread stored one first, and returns
         * whichever result ended up in the cell.
         */
        @JvmStatic
        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // Only the first result stored for a cell wins; later callers get that stored result
            // even if theirs differs.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells.get(cell)
        }

        /**
         * Runs a call-site bootstrap and checks that it produced a CallSite of the requested
         * type; any non-Error failure is wrapped in a BootstrapMethodError.
         */
        @JvmStatic
        fun site(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
            val result = bootstrap.invokeWithArguments(*args)
            (result as? CallSite
                ?: throw ClassCastException()).also { if (it.target.type() != args[2]) throw WrongMethodTypeException() }
        } catch (error: Error) {
            throw error
        } catch (throwable: Throwable) {
            throw BootstrapMethodError(throwable)
        }

        /**
         * Runs a constant bootstrap and converts its result to the requested type; any
         * non-Error failure is wrapped in a BootstrapMethodError.
         */
        @JvmStatic
        fun constant(bootstrap: MethodHandle, vararg args: Any?): Any? = try {
            // A constant bootstrap must take a Lookup first and at least two parameters.
            if (bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
            ) throw BootstrapMethodError()
            // The third argument is the requested class; the identity handle converts the
            // bootstrap result to it, failing when it is not of that type.
            MethodHandles.identity(args[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*args))
        } catch (error: Error) {
            throw error
        } catch (throwable: Throwable) {
            throw BootstrapMethodError(throwable)
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError, reusing a
         * LinkageError cause when there is one.
         */
        @JvmStatic
        fun failure(exception: ReflectiveOperationException): LinkageError {
            val cause = exception.cause
            // An existing LinkageError cause is returned as is rather than wrapped again.
            if (cause is LinkageError) return cause
            val error = (if (exception is IllegalAccessException) IllegalAccessError(exception.message)
            else if (exception is NoSuchMethodException) NoSuchMethodError(exception.message)
            else if (exception is NoSuchFieldException) NoSuchFieldError(exception.message)
            else IncompatibleClassChangeError(exception.message)).apply { initCause(cause ?: exception) }
            return error
        }

        /** Rethrows [error] without declaring it. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T : Throwable> pass(error: Throwable): RuntimeException = throw error as T
    }
}
