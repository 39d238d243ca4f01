@file:JvmName("Transformations")

package androidx.lifecycle

import androidx.annotation.CheckResult
import androidx.annotation.MainThread
import androidx.arch.core.util.Function
import kotlin.DeprecationLevel
import kotlin.jvm.JvmName

/**
 * Returns a [LiveData] mapped from this [LiveData] by applying [transform] to each value
 * set on it.
 * <p>
 * If this [LiveData] already holds a value, the returned [LiveData] starts with that value
 * transformed.
 * <p>
 * The [transform] will be executed on the main thread.
 *
 * @param transform The transform function that should be applied to the data item held by
 * [this].
 * @return a new LiveData mapped from this which will dispatch onChanged events from the main
 * thread using [transform]
 */

@CheckResult
@MainThread
@JvmName("map")
public fun <X, Y> LiveData<X>.map(transform: (X) -> Y) : LiveData<Y> {
    // The held value is transformed up front so the result already holds a value before anything
    // observes it. The cast is unchecked because a set value can still be null when X is nullable.
    @Suppress("UNCHECKED_CAST")
    val result: MediatorLiveData<Y> = if (isInitialized) {
        MediatorLiveData(transform(value as X))
    } else {
        MediatorLiveData()
    }
    // Every later value set on this LiveData is passed through transform and set on the result on
    // the main thread.
    result.addSource(this) { x ->
        result.setValue(transform(x))
    }
    return result
}

/**
 * Returns a [LiveData] mapped from this [LiveData] to a new [LiveData] by applying
 * [transform] to each value set on it, and then unwrapping the LiveData returned from
 * [transform] as the value of the returned [LiveData].
 * <p>
 * If this [LiveData] already holds a value and the [LiveData] that [transform] returns for it
 * holds a value too, the returned [LiveData] starts with that value.
 * <p>
 * [transform] executes on the main thread. <br>
 *
 * @param transform a function that maps from the values of LiveData ([this]) to a LiveData
 * containing a different type of data.
 * @return a LiveData respecting the signal and data of the [LiveData] returned from
 * [transform]
 */
@CheckResult
@MainThread
@JvmName("switchMap")
public fun <X, Y> LiveData<X>.switchMap(transform: (X) -> LiveData<Y>?): LiveData<Y> {
    // The result is seeded only when this LiveData holds a value and transform returns a LiveData
    // that also holds one. If transform returns null here, the result starts with no value.
    @Suppress("UNCHECKED_CAST")
    val result: MediatorLiveData<Y> = if (isInitialized) {
        val initialLiveData = transform(value as X)
        if (initialLiveData != null && initialLiveData.isInitialized) {
            MediatorLiveData(initialLiveData.value as Y)
        } else {
            MediatorLiveData()
        }
    } else {
        MediatorLiveData()
    }
    result.addSource(this, object : Observer<X> {
        // This is the inner LiveData currently plugged into the result, kept so it can be
        // unplugged when a new outer value arrives.
        private var mSource: LiveData<Y>? = null

        override fun onChanged(x: X) {
            val newLiveData = transform(x)
            // If transform returns the same instance, the existing subscription stays in place
            // instead of being removed and added again.
            if (mSource === newLiveData) {
                return;
            }
            // The old inner source is removed before the new one is added, so values from the
            // replaced LiveData stop reaching the result.
            mSource?.let {
                result.removeSource(it);
            }
            mSource = newLiveData
            // When transform returns null, no inner source is attached and the result keeps its
            // last value.
            mSource?.let {
                result.addSource(it) { y ->
                    result.setValue(y)
                }
            }
        }
    })
    return result
}

/**
 * Returns a distinct [LiveData] mapped from [this] [LiveData]
 *
 * Liveness for [this] [LiveData] is followed, but not every event would be propagated by result
 * [LiveData]
 */
@CheckResult
@MainThread
@JvmName("distinctUntilChanged")
fun <X> LiveData<X>.distinctUntilChanged(): LiveData<X> {
    // Without this flag, a first emission of null onto an unset result would look equal to the
    // result's null value and be dropped. Seeding from a held value clears the flag, so later
    // emissions are compared normally.
    var firstTime = true

    @Suppress("UNCHECKED_CAST")
    val outputLiveData: MediatorLiveData<X> = if (isInitialized) {
        firstTime = false
        MediatorLiveData(value as X)
    } else {
        MediatorLiveData()
    }

    outputLiveData.addSource(this) { currentValue: X ->
        val previousValue = outputLiveData.value
        // A value passes if it is the first one, goes from null to non-null, or differs from a
        // non-null previous value by equals(). For example, 5 then 5 emits once, 5 then null emits
        // both, and null then null after the first emits once.
        if (firstTime
            || (previousValue == null && currentValue != null)
            || (previousValue != null && previousValue != currentValue)
        ) {
            firstTime = false
            outputLiveData.value = currentValue
        }
    }
    return outputLiveData
}


/**
 * Returns a [LiveData] mapped from [this] [LiveData] by applying
 * [mapFunction] to each value set.
 *
 *
 * Note that when [mapFunction] returns `null`, `null` will be dispatched
 * to the observers.
 *
 * @param mapFunction a function to apply to each value set to [this]
 * @return a LiveData mapped from [this] by [mapFunction]
 */
@Deprecated(
    message = "Use kotlin functions, instead of outdated arch core Functions",
    level = DeprecationLevel.HIDDEN
)
/**
 * The hidden level keeps this JVM method for existing binary callers while Kotlin sources cannot
 * resolve it.
 */
@JvmName("map")
@MainThread
@CheckResult
public fun LiveData<Any?>.map(mapFunction: Function<Any?, Any?>): LiveData<Any?> =
    MediatorLiveData<Any?>().apply {
        // Inside apply, this is the new mediator, and this@map is the source being mapped.
        val result: MediatorLiveData<Any?> = this
        result.addSource(this@map) { x: Any? -> result.setValue(mapFunction.apply(x))  }
    }

/**
 * Returns a [LiveData] mapped from [this] [LiveData] to a new [LiveData] by applying
 * [switchMapFunction] to each value set on [this], and then unwrapping
 * the [LiveData] returned by [switchMapFunction] and setting that as the value of
 * [MediatorLiveData] returned by this method.
 *
 *
 * [switchMapFunction] will be executed on the main thread.
 *
 * @param switchMapFunction a function to apply to each value set to [this]
 * @return a LiveData mapped from [this] by delegating
 * emissions to the LiveData, produced by [switchMapFunction] applied to each
 * value set.
 */
@Deprecated(
    message = "Use kotlin functions, instead of outdated arch core Functions",
    level = DeprecationLevel.HIDDEN,
)
@JvmName("switchMap")
@MainThread
@CheckResult
public fun LiveData<Any?>.switchMap(
    switchMapFunction: Function<Any?, LiveData<Any?>>
): LiveData<Any?> {
    val result = MediatorLiveData<Any?>()
    // This switches sources the same way as the Kotlin switchMap, but the result is never seeded
    // with an initial value.
    result.addSource(this, object : Observer<Any?> {
        var liveData: LiveData<Any?>? = null
        override fun onChanged(x: Any?) {
            val newLiveData: LiveData<Any?>? = switchMapFunction.apply(x)
            if (liveData === newLiveData) {
                return
            }
            if (liveData != null) {
                result.removeSource(liveData!!)
            }
            liveData = newLiveData
            if (liveData != null) {
                result.addSource(
                    liveData!!
                ) { y -> result.setValue(y) }
            }
        }
    })
    return result
}
