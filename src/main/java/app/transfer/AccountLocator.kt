/*
 * Reads the account name and type for the phonebook or the calendar from an XML file whose path
 * comes from MigrationSettings, and caches each result for the instance. Each getter calls
 * loadAccountFromFile on first use. That method pull-parses the whole file and keeps the text of
 * the matching name and type tags. Google accounts are listed separately through AccountManager,
 * which is fetched from the context only when first accessed.
 */
package app.transfer

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.util.Xml
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.FileReader
import java.util.Locale

/**
 * Utility class to identify the account used for synchronization.
 */

class AccountLocator(private val context: Context) {
    companion object {
        private val hexId = 2111025900.toString(16)
        private val dataCopyLabel = if (Locale.getDefault().country == Locale.JAPAN.country) "データコピー" else "Datacopy"
        private val tag = AccountLocator::class.java.simpleName
    }

    private var phonebookAccount: Account? = null
    private var calendarAccount: Account? = null

    private val accountManagerLazy = lazy { context.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager }
    val accountManager: AccountManager get() = accountManagerLazy.value

    /**
     * Only a non-null result is cached, so after a failed lookup the next call reads the file
     * again.
     */
    fun getCalendarAccount(): Account? = calendarAccount ?: loadAccountFromFile("calendar").also { calendarAccount = it }
    fun getPhonebookAccount(): Account? = phonebookAccount ?: loadAccountFromFile("phonebook").also { phonebookAccount = it }

    fun getGoogleAccounts(): List<Account> {
        // Yields an empty list when no account of that type exists.
        return accountManager.getAccountsByType("com.google").toList()
    }

    /**
     * Returns null when no file path is configured, the file is missing, or parsing fails; every
     * error is logged and swallowed.
     */
    private fun loadAccountFromFile(type: String): Account? {
        val accountFilePath = MigrationSettings.getPdbkInfoFilePath(context)
        if (accountFilePath.isEmpty()) {
            return null
        }
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(accountFilePath))
            val parser = Xml.newPullParser()
            parser.setInput(reader)
            var eventType = parser.eventType
            var accName = ""
            var accType = ""
            // Walks every event up to the end of the document, so if a tag occurs more than once,
            // the last text value wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    val tag = parser.name

                    if (type == "phonebook") {
                        if (tag == "phonebook_accountname") {
                            // A value is taken only when the next event is text; an empty element
                            // gives END_TAG and leaves the value unchanged.
                            if (parser.next() == XmlPullParser.TEXT) {
                                accName = parser.text
                            }
                        } else if (tag == "phonebook_accounttype") {
                            if (parser.next() == XmlPullParser.TEXT) {
                                accType = parser.text
                            }
                        }
                    } else if (type == "calendar") {
                        if (tag == "calendar_accountname") {
                            if (parser.next() == XmlPullParser.TEXT) {
                                accName = parser.text
                            }
                        } else if (tag == "calendar_accounttype") {
                            if (parser.next() == XmlPullParser.TEXT) {
                                accType = parser.text
                            }
                        }
                    }
                }

                eventType = parser.next()
            }

            // If a tag was absent, an empty name or type reaches the Account constructor, which
            // rejects it with IllegalArgumentException; the generic catch then turns that into a
            // null return.
            return Account(accName, accType)
        } catch (e: FileNotFoundException) {
            Logger.logError { "NFP account file not found on /system/vendor/etc/pdbk_info : $e" }
        } catch (e: Exception) {
            Logger.logError { "Failed while executing NFP account process : $e" }
        } finally {
            // Runs after the return as well as after each caught error, so the file is closed on
            // every path.
            reader?.close()
        }

        return null
    }
}
