/*
 * Holds an array of pixel ints with two size pairs, width by height and srcWidth by srcHeight; all
 * values are fixed at construction, and the array passed in is stored, not copied.
 */
package com.bririmex.core

class ASImageData {
    var data: IntArray
        private set
    var width: Int
        private set
    var height: Int
        private set
    var srcWidth: Int
        private set
    var srcHeight: Int
        private set
    constructor() {
        data = IntArray(0)
        width = 0
        height = 0
        srcWidth = 0
        srcHeight = 0
    }
    constructor(data: IntArray,
                width: Int, height: Int, srcWidth: Int, srcHeight: Int) {
        this.data = data
        this.width = width
        this.height = height
        this.srcWidth = srcWidth
        this.srcHeight = srcHeight
    }
}
