/*
 * Runs ASCore's HTTP calls against a MockWebServer and reads each outcome from the engine log as
 * "HTTPRequestResult id ok text". createHTTPRequest hands out ids kept in the static
 * m_httpRequests map, and an id is freed once its result has been forwarded. Data added to an id
 * turns the request into a form POST; without data it is a GET. Crash reports go to one
 * CrashReportReceiver shared by all tests in the JVM.
 */
package com.bririmex.core

import android.content.Context
import android.os.Build
import example.crashreports.CrashReportReceiver
import java.io.File
import java.net.ServerSocket
import java.net.URLDecoder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpTest {
    private val server = MockWebServer()
    private lateinit var game: GameHarness

    @Before
    fun setUp() {
        // Reading the lazy property starts the receiver.
        receiver // before the program's first request: its one client reads the trust store when built
        ASCore.m_httpRequests.clear() // statics outlive a test
        game = GameHarness().launch().waitForGame()
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()
    /**
     * The trailing space keeps id 1 from matching a line for id 10.
     */
    private fun result(id: Int) = game.awaitCall("HTTPRequestResult $id ")
    /**
     * Splits a form body into name/value pairs and URL-decodes each value.
     */
    private fun form(request: RecordedRequest) = request.body.readUtf8().split("&")
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    @Test
    fun requestPostsItsPairsAndTheEngineGetsTheBody() {
        server.enqueue(MockResponse().setBody("posted"))
        server.enqueue(MockResponse().setBody("got"))
        // After the map is cleared, ids start at 1.
        assertEquals(listOf(1, 2), listOf(ASCore.createHTTPRequest(), ASCore.createHTTPRequest()))
        ASCore.addHTTPRequestData(1, "name", "a b&c")
        ASCore.sendHTTPRequest(1, url("/post"))
        assertEquals("HTTPRequestResult 1 1 posted", result(1))
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        // The space is sent as %20 and the & as %26, so the value's & cannot split the pair.
        assertEquals("name=a%20b%26c", post.body.readUtf8())

        game.waitFor("id 1 to come free") { !ASCore.m_httpRequests.containsKey(1) }
        // A freed id is handed out again.
        assertEquals(1, ASCore.createHTTPRequest())
        // No data was added to this id, so it goes out as a GET.
        ASCore.sendHTTPRequest(1, url("/get"))
        game.awaitCall("HTTPRequestResult 1 1 got")
        assertEquals("GET", server.takeRequest().method)
    }

    @Test
    fun downloadIsSavedWhereTheFileCallsFindIt() {
        server.enqueue(MockResponse().setBody("level data"))
        val id = ASCore.createHTTPRequest()
        ASCore.downloadHTTPRequest(id, url("/level"), "level.txt")
        assertEquals("HTTPRequestResult $id 1 Success", result(id))
        // Downloads are written to the private "data" folder, where fileExists, getAssetsName and
        // readFile find them.
        val file = File(game.activity.getDir("data", Context.MODE_PRIVATE), "level.txt")
        assertEquals("level data", file.readText())
        assertTrue(ASCore.fileExists("level.txt"))
        assertEquals(file.absolutePath, ASCore.getAssetsName("level.txt"))
        assertEquals("level data", ASCore.readFile("level.txt"))
    }

    @Test
    fun crashReportsReachTheReportAddress() {
        val thread = Thread.currentThread().name
        fun stack(send: () -> Unit): String {
            send()
            val report = receiver.takeReport()
            assertEquals("POST /CrashReport.php HTTP/1.1", report.requestLine)
            val fields = form(report)
            // SYSTEM is built as "A-", then the SDK level, then the first supported ABI.
            assertEquals(fields.toString(), "A-${Build.VERSION.SDK_INT}-${Build.SUPPORTED_ABIS[0]}", fields["SYSTEM"])
            // THREAD carries the name of the thread that sent the report, here the test thread.
            assertEquals(listOf("1", "com.bririmex.core", thread), listOf(fields["VERSION"], fields["APP"], fields["THREAD"]))
            return fields["STACK"]!!
        }
        assertEquals("boom", stack { ASCore.sendError("boom") })
        // uncaughtExceptionInternal joins the info and the stack with an "Info:" prefix and a
        // dashed separator.
        assertEquals("Info:info\n-----\nstack", stack { ASCore.uncaughtExceptionInternal("info", "stack", true) })
        val bug = stack { ASCore.sendBug(IllegalStateException("bad")) }
        assertTrue(bug, bug.startsWith("java.lang.IllegalStateException: bad"))
    }

    @Test
    fun failedResponseRefusedConnectionCutDownloadAndUnknownIds() {
        val (failed, cut, lost, download) = List(4) { ASCore.createHTTPRequest() }
        server.enqueue(MockResponse().setResponseCode(500).setBody("nope"))
        ASCore.sendHTTPRequest(failed, url("/"))
        // A 500 answers 0 with a fixed message; the body "nope" is not passed on.
        assertEquals("HTTPRequestResult $failed 0 An error was encountered. Please check your internet connection or try again later.", result(failed))

        server.enqueue(MockResponse().setBody("0123456789").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        ASCore.downloadHTTPRequest(cut, url("/big"), "big.bin")
        // A body cut off mid-download answers 0 with the save-to-file error.
        assertEquals("HTTPRequestResult $cut 0 Unknown save to file error", result(cut))

        // A refused connection answers like a failed response and frees the id, for a request and a download
        val port = ServerSocket(0).use { it.localPort }
        val refused = "HTTPRequestResult %d 0 An error was encountered. Please check your internet connection or try again later."
        ASCore.sendHTTPRequest(lost, "http://127.0.0.1:$port/")
        assertEquals(refused.format(lost), result(lost))
        game.waitFor("id $lost to come free") { !ASCore.m_httpRequests.containsKey(lost) }
        ASCore.downloadHTTPRequest(download, "http://127.0.0.1:$port/", "none.bin")
        assertEquals(refused.format(download), result(download))

        ASCore.addHTTPRequestData(9, "k", "v")
        ASCore.sendHTTPRequest(9, url("/"))
        ASCore.downloadHTTPRequest(9, url("/"), "nine.txt")
        ASCore.forwardHTTPRequestResult(9, 1, "x")
        // Id 9 was never created, so none of these calls sends anything or forwards a result. Only
        // the 500 and the cut download reached the server.
        assertEquals(2, server.requestCount)
        assertFalse(game.engineCalls().any { it.startsWith("HTTPRequestResult 9 ") })
    }

    companion object {
        val receiver: CrashReportReceiver by lazy { CrashReportReceiver().start() }
    }
}
