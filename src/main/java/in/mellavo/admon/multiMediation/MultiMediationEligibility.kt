/*
 * Decides whether multi-mediation applies to the current user and which mediation codes it uses,
 * keeping the parsed settings in one shared instance. loadRuntimesAndCheckEligible picks a runtime
 * string by experiment variant and passes it to loadRuntimes. That parse fills the mediation list,
 * the disabled countries, the memory floor and the phase cutoff, and the country, memory and phase
 * checks then read those values. getDefaultAdUnitName and isAdUnitMediationEligible read the same
 * list, so they see the defaults "AM" and "MX" until a parse replaces them.
 */
package `in`.mellavo.admon.multiMediation

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.feature.DataBaseHelper
import `in`.mellavo.admon.util.DeviceUtil
import `in`.mellavo.admon.util.Logger
import `in`.mellavo.admon.util.MediationUtil

class MultiMediationEligibility{
    private var eligibilityChecked: Boolean = false
    private var isMultiMediationEligible : Boolean = false
    /**
     * The first entry sets the prefix used by getDefaultAdUnitName. loadRuntimes replaces the
     * whole list from the runtime string.
     */
    private var eligibleMediation : MutableList<String> = mutableListOf("AM", "MX")

    /**
     * Entries are compared against the lowercased country code, so only lowercase entries can
     * match. An entry "-1" turns off the blocklist, and an entry "1" limits eligibility to "us".
     */
    private var disabledCountries : MutableList<String> = mutableListOf()
    /**
     * With -1 the memory check passes unless available memory is below -1.
     */
    private var minMemoryAvailable : Int = -1
    /**
     * -1 means no phase cutoff applies.
     */
    private var userPhaseToTurnOffMultiMed : Int = -1


    /**
     * Returns the internal list itself, so changes made by a caller change the eligibility state.
     */
    val eligibleMediationList: MutableList<String>
        get() = eligibleMediation


    companion object {
        private var multiMediationEligibility: MultiMediationEligibility? = null

        /**
         * Creates the instance on the first call and returns that same instance on every later
         * call.
         */
        fun getInstance(): MultiMediationEligibility {
            if (multiMediationEligibility == null) {
                multiMediationEligibility =
                    MultiMediationEligibility()
            }
            return multiMediationEligibility!!
        }

        /**
         * Gives Java callers the name instanceOf for the same singleton.
         */
        @get:JvmName("instanceOf") val instance: MultiMediationEligibility get() = getInstance()
    }

    private constructor()

    fun checkIsMultiMediationEnabled() : Boolean{
        if(eligibilityChecked){
            return isMultiMediationEligible
        }

        // Reads the stored settings value, and only "1" counts as enabled.
        isMultiMediationEligible =
            DataBaseHelper.getFromSettings("multi_mediation_flag") == "1"

        return isMultiMediationEligible
    }

    fun getDefaultAdUnitName(adType : Int): String {
        try{
            // Falls back to AdMob when the list is empty or the first entry is unknown
            var mediationName = "AM"
            if(eligibleMediation.isNotEmpty()) {
                // Matching ignores case. For example, ["mx","AM"] with adType 3 gives "MXRV0",
                // while an unknown first entry such as "XY" keeps "AM".
                when(eligibleMediation[0].uppercase()){
                    "AM" ->{ mediationName = "AM"}
                    "MX" ->{mediationName = "MX"}
                    "LP" ->{mediationName = "LP"}
                }
            }
            // An adType outside 1 to 4 gives an empty name.
            return when(adType){
                1 ->{mediationName + "IT0"}
                2 ->{mediationName + "BN0"}
                3 ->{mediationName + "RV0"}
                4 ->{mediationName + "AO0"}
                else -> ""
            }
        }catch (e: Exception){
            Logger.e("MultiMediation:", "Exception in multimediation", e)
        }
        return ""
    }

    fun isAdUnitMediationEligible(adUnitName: String): Boolean{
        // The code is uppercased but list entries are not, so a lowercase entry from the runtime
        // string never matches.
        val adUnitMediationName = MediationUtil.getMediationCodeForAdUnitName(adUnitName).uppercase()
        return eligibleMediation.contains(adUnitMediationName)
    }

    fun loadRuntimesAndCheckEligible(): Boolean {
        try{
            var runtimeString = ""
            // The build type chooses which experiment key is read, and each key yields a variant
            // number.
            val variant = if(AdmonMediation.getInstance().getAdmonConfig().dtBuild())
                AdmonMediation.getInstance().getAdmonConfig().getExperimentVariant("admon_multi_mediation_dt_v2")
            else
                AdmonMediation.getInstance().getAdmonConfig().getExperimentVariant("admon_multi_mediation_v2")


            // Any variant other than 0 to 3 leaves runtimeString empty, so the method returns
            // false below.
            when(variant){
                0 -> {
                    Logger.d("MultiMediation:", "eligibility: user in control, returning..")
                    return false
                }
                1 -> {
                    runtimeString = AdmonMediation.getInstance().getAdmonConfig().getRuntime(
                        "admon_multimed_var1")
                }
                2 -> {
                    runtimeString = AdmonMediation.getInstance().getAdmonConfig().getRuntime(
                        "admon_multimed_var2")
                }
                3 -> {
                    runtimeString = AdmonMediation.getInstance().getAdmonConfig().getRuntime(
                        "admon_multimed_var3")
                }
            }
            Logger.d("MultiMediation:", "eligibility: runtime string is: $runtimeString")

            if(runtimeString.isEmpty()){
                return false
            }

            if(!loadRuntimes(runtimeString)){
                Logger.d("MultiMediation:", "eligibility: load runtime failure, returning..")
                return false
            }

            Logger.d("MultiMediation:", "eligibility: checking country: ${AdmonMediation.getInstance().getAdmonConfig().countryCode().lowercase()}, memoryAvailable: ${DeviceUtil.getAvailableMemory()}")

            // Skipped entirely when the list holds "-1". Otherwise a user whose country is listed
            // is rejected.
            if(!disabledCountries.contains("-1") &&
                disabledCountries.contains(AdmonMediation.getInstance().getAdmonConfig().countryCode().lowercase())){
                Logger.d("MultiMediation:", "eligibility: user belongs to disabled countries, returning..")
                return false
            }

            // For example, if the list contains "1" and the country is "in", the method returns
            // false.
            if(disabledCountries.contains("1") && AdmonMediation.getInstance().getAdmonConfig().countryCode().lowercase() != "us"){
                Logger.d("MultiMediation:", "eligibility: only US country eligible, user not present in US.")
                return false
            }

            // For example, a floor of 512 and available memory of 300 rejects the user. The units
            // are whatever DeviceUtil returns.
            if(minMemoryAvailable > DeviceUtil.getAvailableMemory()){
                Logger.d("MultiMediation:", "eligibility: available memory is less than minEligible memory")
                return false
            }

            val phase = AdmonMediation.getInstance().getApplicationData().getCurrentPhase()
            // The cutoff is inclusive: with a cutoff of 3, a user in phase 3 is rejected.
            if(userPhaseToTurnOffMultiMed != -1 && phase >= userPhaseToTurnOffMultiMed){
            Logger.d("MultiMediation:", "eligibility: user phase for limited adTypes greater than $userPhaseToTurnOffMultiMed")
            return false
        }

            Logger.d("MultiMediation:", "eligibility: All checks passed, MultiMediation Enabled.")
            return true
        }catch (e: Exception){
            Logger.e("MultiMediation:", "Exception in multimediation", e)
        }
        return false
    }

    // Format: mediations:sources:disabledCountries:minMemory:phase, sources being
    // "installSource@payerFrom_payerTo&nonPayerFrom_nonPayerTo@mediations" joined by "|"
    fun loadRuntimes(runtimesString : String): Boolean {
        try {
            if(runtimesString.isBlank())
                return false

            // Example: "AM_MX:organic@0_7&0_3@MX_AM:in_br:512:4". For a payer with install source
            // Organic on calendar day 5, the source matches, 5 falls in 0..7, and the list becomes
            // ["MX","AM"]. It also sets countries ["in","br"], memory 512 and cutoff 4.
            val runtimes = runtimesString.split(":")
            // A string without a source field, such as "AM_MX", fails here before any state
            // changes.
            if (runtimes.size < 2)
                return false

            if (runtimes[0].isNotEmpty())
                eligibleMediation = runtimes[0].split("_").toMutableList()

            Logger.d("MultiMediation:", "eligibility: default mediation list: $eligibleMediation")

            // An error here, such as a non-numeric day bound, is logged. Parsing then continues
            // with the later fields, and the method can still return true.
            try {
                val userInstallSource = AdmonMediation.getInstance().getAdmonConfig().installSource()
                val isPayerType = AdmonMediation.getInstance().getApplicationData().getPayerStatus()
                val userCalendarDay = AdmonMediation.getInstance().getApplicationData().getCalendarDay()

                if (runtimes[1].isNotEmpty()) {
                    val sources = runtimes[1].split("|").toMutableList()
                    for (source in sources) {
                        Logger.d("MultiMediation:", "eligibility: checking single source $source")
                        val currentSourceParts = source.split("@")
                        // A malformed source entry is skipped and the next one is tried.
                        if (currentSourceParts.size != 3)
                            continue

                        Logger.d(
                            "MultiMediation:", "eligibility: userInstallSource:$userInstallSource currentSource ${currentSourceParts[0]}")
                        if (currentSourceParts[0].lowercase() == userInstallSource.lowercase()) {
                            Logger.d(
                                "MultiMediation:", "eligibility: userInstallSource:$userInstallSource valid for $sources")
                            val payerTypeList = currentSourceParts[1].split("&")
                            if (payerTypeList.size != 2)
                                continue

                            // A non-payer uses the second range. In the example above, day 5 is
                            // outside 0..3, so the list stays ["AM","MX"].
                            val coreDaysList = if (isPayerType)
                                payerTypeList[0].split("_")
                            else
                                payerTypeList[1].split("_")

                            if(coreDaysList.size != 2)
                                continue

                            // Both bounds are inclusive. If toInt fails, the inner catch stops the
                            // loop, so the remaining sources are not checked.
                            if (userCalendarDay in coreDaysList[0].toInt()..coreDaysList[1].toInt()) {
                                Logger.d(
                                    "MultiMediation:", "eligibility: userInstallSource: $sources, All checks passed, assigning mediation list")
                                eligibleMediation = currentSourceParts[2].split("_").toMutableList()
                                // The first matching source wins, and later sources are ignored.
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.e("MultiMediation:", "Exception in multimediation", e)
            }

            // Fields 3 to 5 are optional. When one is absent or empty, the value from an earlier
            // call stays in place.
            if (runtimes.size >= 3 &&  runtimes[2].isNotEmpty()) {
                disabledCountries = runtimes[2].split("_").toMutableList()
            }
            if (runtimes.size >= 4 && runtimes[3].isNotEmpty()) {
                // A non-numeric value here reaches the outer catch and the method returns false.
                // The mediation list and countries are already updated by then.
                minMemoryAvailable = runtimes[3].toInt()
            }
            if (runtimes.size >= 5 && runtimes[4].isNotEmpty()) {
                userPhaseToTurnOffMultiMed = runtimes[4].toInt()
            }

            Logger.d("MultiMediation:", "ELIGIBILITY: Final mediation list: $eligibleMediation")
            Logger.d("MultiMediation:", "ELIGIBILITY: disabled countries list: $disabledCountries")
            Logger.d("MultiMediation:", "ELIGIBILITY: minMemoryAvailable : $minMemoryAvailable")
            Logger.d("MultiMediation:", "ELIGIBILITY: userPhaseToTurnOffMultiMed : $userPhaseToTurnOffMultiMed")
            return true
        }catch (e: Exception){
            Logger.e("MultiMediation:", "Exception in multimediation", e)
        }
        return false
    }
}
