/*
 * Holds puzzle state: clear status and time, open time, number (default -1) and type.
 */
package `in`.mellavo.admon.data

class PuzzleDataField {
    var puzzleClearThresholdStatus: Boolean = false
    var puzzleClearTime: Int = 0
    var puzzleOpenTime: Long = 0
    var puzzle: Int = -1
    var puzzleType: String = ""
}
