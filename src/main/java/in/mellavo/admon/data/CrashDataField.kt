/*
 * Holds current and previous phase numbers plus a phase selector starting at -1.
 */
package `in`.mellavo.admon.data

class CrashDataField {
    var currentPhase: Int = 0
    var previousPhase: Int = 0
    var phaseLogicToRun: Int = -1
}
