/*
 * Reads and writes whole text files by path using the platform default charset.
 */
package com.eltemex.capture.util

import android.util.Log

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class FileUtils {
    companion object {

        /**
         * Overwrites any existing file; an IOException is only logged, so this returns normally on
         * failure.
         */
        fun writeToFile(file: String, data: String) {
            try {
                OutputStreamWriter(FileOutputStream(File(file))).use { outputStreamWriter ->
                    outputStreamWriter.write(data)
                }
            } catch (e: IOException) {
                Log.e("Exception", "File write failed: $e")
            }

        }

        @Throws(IOException::class)
        fun readFromFile(file: String): String {

            val inputFile = File(file)
            val lines = arrayListOf<String>()

            // A missing file yields an empty result instead of an exception.
            if (inputFile.exists()) {
                val stream = FileInputStream(inputFile)
                // Closing the reader also closes the underlying stream.
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        lines.add(line)
                    }
                }
            }

            var result = ""
            // Lines are joined without separators, so a file holding a and b on two lines returns
            // ab.
            for (line in lines) {
                result += line
            }

            return result
        }
    }
}
