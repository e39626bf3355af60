/*
 * BufferedReader that adds each positive chunk returned by its array reads to totalReaded.
 */
package com.teldelor.demo.tools.json

import java.io.BufferedReader
import java.io.Reader

// Keeps count of the characters read so far
class JsonBufferedReader : BufferedReader {
    var totalReaded = 0L

    constructor(reader: Reader) : super(reader)
    constructor(reader: Reader, size: Int) : super(reader, size)

    override fun read(buffer: CharArray): Int {
        // Reader routes this call through the three-argument read below, so the chunk is counted
        // there.
        return super.read(buffer)
    }

    override fun read(buffer: CharArray, offset: Int, length: Int): Int {
        return super.read(buffer, offset, length).also {
            if (it > 0) totalReaded += it
        }
    }
}
