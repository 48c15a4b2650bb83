/*
 * Copies a collection into an array the way Collection.toArray does, while coping with a
 * collection whose size changes during iteration. Both functions take size() as a first guess and
 * fill an array from the iterator. They grow the array by about half when more elements appear,
 * and trim it or mark the end when fewer do. toTypedArray also reuses the caller's array when it
 * is large enough.
 */
package app.util

private val EMPTY: Array<Any?> = arrayOfNulls<Any>(0)

fun toArray(collection: Collection<*>): Array<Any?> {
    val numberOfElements = collection.size

    if (numberOfElements == 0) {
        return EMPTY
    }

    val iterator = collection.iterator()

    // size() can report elements the iterator no longer yields, so an iterator that is already
    // empty still returns EMPTY.
    if (!iterator.hasNext()) {
        return EMPTY
    }

    var result = arrayOfNulls<Any>(numberOfElements)
    var index = 0

    while (true) {
        result[index++] = iterator.next()

        if (index >= result.size) {
            if (!iterator.hasNext()) {
                return result
            }

            // The collection grew while iterating: enlarge by about half
            var newLength = index.times(3).plus(1).ushr(1)
            // The unsigned shift of index*3+1 gives about 1.5 times index; for example, 4 becomes
            // 6. If the product overflows, the result is not larger than index, so the length is
            // clamped to Integer.MAX_VALUE - 2, and an error is thrown once that limit is already
            // reached.
            if (newLength <= index) {
                if (index >= Integer.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newLength = Integer.MAX_VALUE - 2
            }

            result = result.copyOf(newLength)
        } else if (!iterator.hasNext()) {
            // Fewer elements than size() reported: the array is trimmed to the ones read.
            result = result.copyOf(index)
            return result
        }
    }
}

fun toTypedArray(collection: Collection<*>, input: Array<Any?>): Array<Any?> {
    var result = input
    val numberOfElements = collection.size

    if (numberOfElements == 0) {
        if (result.size > 0) result[0] = null
        return result
    }

    val iterator = collection.iterator()

    if (!iterator.hasNext()) {
        if (result.size > 0) result[0] = null
        return result
    }

    var array = if (numberOfElements <= result.size) {
        result
    } else {
        // Created through reflection so the new array keeps the component type of the caller's
        // array.
        java.lang.reflect.Array.newInstance(result.javaClass.componentType, numberOfElements) as Array<Any?>
    }

    var index = 0

    while (true) {
        array[index++] = iterator.next()

        if (index >= array.size) {
            if (!iterator.hasNext()) {
                return array
            }

            // The collection grew while iterating: enlarge by about half
            var newLength = index.times(3).plus(1).ushr(1)
            if (newLength <= index) {
                if (index >= Integer.MAX_VALUE - 2) {
                    throw OutOfMemoryError()
                }
                newLength = Integer.MAX_VALUE - 2
            }

            array = array.copyOf(newLength)
        } else if (!iterator.hasNext()) {
            if (array === result) {
                // The caller's array has spare slots, so a null after the last element marks the
                // end; for example, a size-5 array given 3 elements gets null at index 3.
                result[index] = null
                return result
            } else {
                return array.copyOf(index)
            }
        }
    }
}
