/*
 * Gson type token capturing the generic type MutableMap<String, Any>.
 */
package app.transfer

import com.google.gson.reflect.TypeToken

class ApiMapToken internal constructor(): TypeToken<MutableMap<String, Any>>()
