/*
 * Forwards file reads and writes by path to the platform utility held by the AdmonMediation
 * instance.
 */
package `in`.mellavo.admon.util

import `in`.mellavo.admon.AdmonMediation

object FileManager {
    fun readFile(source: String): String {
        return AdmonMediation.instance.utilPlatform.readFile(source)
    }

    fun writeFile(destination: String, content: String) {
        AdmonMediation.instance.utilPlatform.writeFile(destination, content)
    }
}
