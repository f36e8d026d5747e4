/*
 * Builds an OkHttp request from a URL and optional form fields, sends it either blocking
 * (sendSync) or queued (send, download), and turns the response into a result code and a text
 * message. Values added with addValue make the request a POST form. When a filename is set through
 * download, the body is streamed into that file in the app's private "data" directory instead of
 * being read as text. processResponse then logs the message if logResult was called, passes index,
 * code and message to ASCore when an index was given, and runs the optional runnable. Every
 * instance uses the single client held by the companion object.
 */
package com.bririmex.core

import android.content.Context.MODE_PRIVATE
import android.content.ContextWrapper

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ASHttpRequest {

    /**
     * Number of bytes read and written per step when a download is copied to disk.
     */
    val CHUNK_SIZE = 1024
    var m_logResult = false
    /**
     * Reset to error by send, sendSync, saveToFile and processResponse, so it reads as success
     * only after a finished, successful processing.
     */
    var m_resultCode = ResultCode_ERROR
    var m_nameValuePairs = HashMap<String, String>()
    /**
     * Only the Int constructor sets this; a negative value means the result is not forwarded to
     * ASCore.
     */
    var m_index:Int = -1
    var m_url:String = ""
    /**
     * Empty means the body is read as text; download sets it, and it stays set for later sends on
     * the same instance.
     */
    var m_filename:String = ""
    var m_postRunnable: Runnable? = null
    private fun onPostExecute(result: String) {
        m_postRunnable?.run()
    }
    constructor() {
    }
    constructor(postRunnable: Runnable?) {
        m_postRunnable = postRunnable
    }
    constructor(index: Int) {
        m_index = index
    }

    private fun saveToFile(response: Response) : String {
        // Starts as an error so every early return reports failure; only the length check below
        // sets success.
        m_resultCode = ResultCode_ERROR
        val body = response.body ?: return "empty response body"
        try {
            val inputStream = body.byteStream()
            val cw = ContextWrapper(ASCore.core.context().applicationContext)
            val directory = cw.getDir("data", MODE_PRIVATE)
            val mypath = File(directory, m_filename)
            try {
                if (mypath.exists()) {
                    // A failed delete is ignored, since the FileOutputStream below opens the file
                    // for overwriting anyway.
                    mypath.delete()
                }
            } catch (e: Exception) {
            }

            val outputStream = FileOutputStream(mypath)
            // Counts the bytes actually copied, so they can be compared with the file's length on
            // disk.
            var size: Long = 0
            outputStream.use { output ->
                val buffer = ByteArray(CHUNK_SIZE)
                var bytes = inputStream.read(buffer)
                // read returns -1 at the end of the stream, which ends the loop.
                while (bytes >= 0) {
                    size += bytes.toLong()
                    output.write(buffer, 0, bytes)
                    bytes = inputStream.read(buffer)
                }
                output.flush()
            }
            try {
                if (mypath.exists()) {
                    // Example: a 2500-byte body takes reads of 1024, 1024 and 452 bytes, so size
                    // is 2500 and the file must also be 2500 bytes long.
                    if (mypath.length() == size) {
                        m_resultCode = ResultCode_SUCCESS
                        return "Success"
                    } else {
                        mypath.delete()
                        return "Error - File size mismatch"
                    }
                }
            } catch (e: Exception) {
            }
            // Reached when the file no longer exists after writing, or when the length check
            // throws.
            return "Unknown save to file error"
        }catch (e: Exception) {
            return "Unknown save to file error"
        }
    }
    fun addValue(name: String, value: String) {
        try {
            // A repeated name replaces the earlier value.
            m_nameValuePairs[name] = value
        }catch (e: Exception) {
        }
    }

    fun logResult() {
        m_logResult = true
    }
    fun createRequest() : Request {
        val builder = Request.Builder()
        builder.url(m_url)
        // With no values, the builder keeps its default GET method.
        if (m_nameValuePairs.size > 0) {
            val formBuilder = FormBody.Builder()
            // Form-encode every name and value before building the POST body.
            m_nameValuePairs.forEach {
                formBuilder.add(it.key, it.value)
            }
            builder.post(formBuilder.build())
        }
        return builder.build()
    }

    /**
     * A null response counts as a failure, as does one that is not successful. m_resultCode ends as
     * success only when the body was read as text or saved with a matching length. onPostExecute always
     * runs last.
     */
    fun processResponse(response: Response ?) {
        var result:String = ""
        m_resultCode = ResultCode_ERROR
        if (response == null || !response.isSuccessful) {
            result = "An error was encountered. Please check your internet connection or try again later."
        }else {
            val body = response.body
            result = if (body == null) "empty body"
            else {
                if (m_filename.length > 0)
                    // use closes the body once saveToFile has streamed it.
                    body.use { saveToFile(response) }
                else
                    try {
                        // string reads the whole body into memory at once.
                        val str = body.string()
                        m_resultCode = ResultCode_SUCCESS
                        str
                    } catch (e: Exception) {
                        "parsing body exception"
                    }
            }
        }
        if (m_logResult)
            ASCore.logE(TAG, "result for '$m_url' : $result")
        if (m_index >= 0)
            ASCore.forwardHTTPRequestResult(m_index, m_resultCode, result)
        onPostExecute(result)
    }

    /**
     * Blocks the calling thread until processing is done; any exception from execute becomes
     * processResponse(null).
     */
    fun sendSync(url: String) {
        m_url = url
        m_resultCode = ResultCode_ERROR
        try {
            val call = client().newCall(createRequest())
            processResponse(call.execute())
        } catch (e: Exception) {
            processResponse (null)
        }
    }
    fun download(url: String, filename: String) {
        m_filename = filename
        send(url)
    }
    /**
     * Returns as soon as the call is queued; processResponse, and with it m_postRunnable, runs
     * later on an OkHttp dispatcher thread.
     */
    fun send(url: String) {
        m_url = url
        m_resultCode = ResultCode_ERROR

        try {
            val call = client().newCall(createRequest())
            // A failed connection is reported like a missing response, as sendSync does.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    ASCore.logE(TAG, "onFailure was called")
                    processResponse (null)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    processResponse (response)
                }
            })
        } catch (e: Exception) {
            processResponse (null)
        }
    }

    companion object {
        const val TAG = "ASHttpRequest"
        const val ResultCode_ERROR = 0
        const val ResultCode_SUCCESS = 1

        private fun getOkHttpClient(): OkHttpClient {
            try {
                // The default builder uses the platform trust store and hostname verification
                return OkHttpClient.Builder().build()
            } catch (e: Exception) {
                // A failure while building the client is rethrown unchecked, so it surfaces when
                // the companion object initializes.
                throw RuntimeException(e)
            }
        }
        /**
         * Created once and shared by every request, so all calls use one connection pool and
         * dispatcher.
         */
        val CLIENT: OkHttpClient = getOkHttpClient()
        fun client(): OkHttpClient {
            return CLIENT
        }
    }
}
