/*
 * Drives HDMI-CEC on a rooted device by running shell commands, some through su, that write to the
 * /sys/class/cec nodes and grep the kernel log. Regexes then pull hex bytes out of the matching
 * log lines. checkForCECFeature reports whether a reply line was logged. checkForAnothersource
 * compares the last two bytes of a logged frame with the device's physical address and keeps the
 * result in the shared isHDMI_in_USE flag. The instance is a lazily built singleton, so init must
 * run before getInstance. The nested InvocationHandler serves callback interfaces through
 * java.lang.reflect.Proxy and records which interface fired in the shared CurrentCallback.
 */
package com.allalin.signage.managers

import android.app.Instrumentation
import android.content.Context
import android.util.Log
import com.allalin.signage.ui.activity.MainActivityStatic
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

 /**
  * The constructor is private, so init is the only way to build one, and it passes the application
  * context rather than the caller's context.
  */
 class RootDeviceManager private constructor(private val applicationcontext: Context ) {

    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    val m_Instrumentation = Instrumentation()
    private val mContext: Context = applicationcontext
    var main_oneTouchPlayCallbackClass:Class<*>? = null
    var main_displayStatusCallbackClass: Class<*>? = null
    var main_interfaceDisplayStatusCallbackClass: Any? = null
    var main_interfaceOneTouchPlaybackCallback: Any?=null
    var main_obj_HdmiControlManager: Any?=null
    var main_obj_HdmiPlaybackClient: Any? = null

    companion object {
        /**
         * Volatile together with the double null check in init means the first check skips the
         * lock once the instance exists. The second check, inside synchronized, keeps two racing
         * threads from each building an instance.
         */
        @Volatile
        private var instance: RootDeviceManager? = null
        var CurrentCallback : String? = null
        /**
         * Later calls return the existing instance and ignore the context they pass.
         */
        fun init(context: Context): RootDeviceManager {
            return instance ?: synchronized(this) {
                instance ?: RootDeviceManager(context.applicationContext).also {
                    instance = it
                    println("RootDeviceManager instance created for the first time.")
                }
            }
        }
        /**
         * Throws IllegalStateException until init has run at least once.
         */
        fun getInstance(): RootDeviceManager {
            return instance ?: throw IllegalStateException("RootDeviceManager is not initialized, call initialize(...) before using it.")
        }

        /**
         * executeRootCommand and suShellInit share these two fields; each call replaces them with
         * a new process and stream, so only the latest process is held.
         */
        private var suShell: Process? = null
        private var commandLine: DataOutputStream? = null

        /**
         * Starts as true and changes only when checkForAnothersource finds a matching log frame.
         */
        var isHDMI_in_USE = true

         /**
          * Starts a fresh su process on every call and overwrites the shared suShell/commandLine
          * fields. The command and "exit" go to its stdin, and the method blocks until the shell
          * finishes; the return value is its exit code, and the finished process is then destroyed.
          */
         fun executeRootCommand(command: String): Int? {
            suShell = Runtime.getRuntime().exec("su")
            commandLine = DataOutputStream(suShell!!.outputStream)
            // trimIndent strips the raw string's indentation and its blank first and last lines,
            // which leaves the command followed by one newline, so the shell runs it before it
            // reads exit.
            commandLine?.writeBytes("""
            $command
            
        """.trimIndent())
            commandLine?.flush()
            commandLine?.writeBytes("exit\n")
            commandLine?.flush()
            // waitFor blocks until su exits after the exit line and yields its exit code; destroy
            // runs only after that.
            return suShell?.waitFor().also { suShell?.destroy() }
        }

         /**
          * Starts su and opens its stdin without writing anything; the next executeRootCommand
          * replaces both fields.
          */
         fun suShellInit(){
             suShell = Runtime.getRuntime().exec("su")
             commandLine = DataOutputStream(suShell!!.outputStream);
         }


         fun checkForCECFeature(): Pair<Boolean, String?> {
            val CECReader: String =
                if (MainActivityStatic.RootUtils.isDeviceRooted()) {
                    // Enables the CEC debug node, writes a frame to the cmd node, then sleeps 500
                    // ms so that a reply can reach the kernel log before dmesg is read. A device
                    // without root skips all of this and yields an empty string, which makes the
                    // result (false, null).
                    executeRootCommand("echo 1 > /sys/class/cec/dbg_en")
                    executeRootCommand("""echo "0x40 0x8F" > /sys/class/cec/cmd""")

                    Thread.sleep(500)
                    executeCommandForCECreader("dmesg -t | grep \"cec: cec b rx len 3\"", "cec: cec b rx len 3:")
                } else {
                    ""
                }

            // Without the multiline flag, $ matches only at the end of the text or before its
            // final newline, and .* cannot cross a line. So only the last grepped line can match.
            // For a last line of "cec: cec b rx len 3: 40 00 01", backtracking stops at the word
            // boundary and group 1 is "01".
            val regex = "cec: cec b rx len.*\\b([0-9A-Fa-f]+)\\b$".toRegex()
            if (regex.containsMatchIn(CECReader)) {
                val allMatches = regex.findAll(CECReader)
                val lastMatch = allMatches.lastOrNull()

                val lastValue = lastMatch?.groups?.get(1)?.value
                println("Last value: $lastValue")
                return Pair(true, lastValue)
            } else {
                return Pair(false, null)
            }
        }

        /**
         * Example: " 0f 84 10 00 " trims and splits into four tokens, keeps "10" and "00", and
         * returns "1000". Split uses single spaces, so a double space yields an empty token that
         * can take one of the two places.
         */
        fun extractLastTwoValues(input: String): String {
            return input.trim().split(" ").takeLast(2).joinToString("").uppercase()
        }

        /**
         * Runs the command line through sh without root and keeps only the lines that contain
         * subString, each ending in a newline; the result is empty when nothing matches. waitFor
         * comes after the output has been drained so the child cannot stall on a full pipe.
         */
        fun executeCommandForCECreader(command: String, subString:String): String {

            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val result = StringBuilder()
            var line: String?

            while (reader.readLine().also { line = it } != null) {
                if (line?.contains(subString) == true) {
                    result.append(line).append("\n")
                }
            }
            process.waitFor()
            return result.toString()
        }

        /**
         * Returns (frame found, HDMI flag). Only the second, six-byte search decides the first
         * element and clears the log; the four-byte search can only set the flag, and the second
         * search overwrites it when it also matches.
         */
        fun checkForAnothersource(): Pair<Boolean, Boolean>{
            executeRootCommand("echo 1 > /sys/class/cec/dbg_en")
            val CECReader : String = executeCommandForCECreader("dmesg -t | grep \"cec: cec b rx len 4: 0f\"","cec: cec b rx len 4: 0f")
            Log.d("RootDeviceManager","source supports_cec: $CECReader")
            // The group takes the hex bytes and spaces up to the end of the last line, for example
            // "0f 84 10 00", which extractLastTwoValues turns into "1000".
            val regex = "cec: cec b rx len \\d+: ([0-9A-Fa-f ]+)$".toRegex()
            if (regex.containsMatchIn(CECReader)) {
                println("supports_cec Source switch identified.")
                val matchResult = regex.find(CECReader)
                val supports_cec_LastValue = matchResult?.groupValues?.get(1)?.let { extractLastTwoValues(it) }
                // The two values are compared as plain text, so they must agree in case and
                // spacing. readText throws if the node is absent, and nothing here catches that.
                val physicalAddr = File("/sys/class/cec/physical_addr").readText().trim()
                println("supports_cec Last value: $supports_cec_LastValue physicalAddr $physicalAddr")
                if (supports_cec_LastValue == physicalAddr) {
                    println("supports_cec Match found: CEC physical address matches.")
                    isHDMI_in_USE = true
                } else {
                    println("supports_cec Mismatch: CEC physical address does not match.")
                    isHDMI_in_USE = false
                }
            }

            val CECReader2 : String = executeCommandForCECreader("dmesg -t | grep \"cec: cec b rx len 6: 0f\"","cec: cec b rx len 6: 0f")
            Log.d("RootDeviceManager","source supports_cec2: $CECReader2")
            val regex2 = "cec: cec b rx len \\d+: ([0-9A-Fa-f ]+)$".toRegex()
            if (regex2.containsMatchIn(CECReader2)) {
                println("supports_cec2 Source switch identified.")
                val matchResult2 = regex2.find(CECReader2)
                val supports_cec_LastValue2 = matchResult2?.groupValues?.get(1)?.let { extractLastTwoValues(it) }
                val physicalAddr2 = File("/sys/class/cec/physical_addr").readText().trim()
                println("supports_cec2 Last value: $supports_cec_LastValue2 physicalAddr $physicalAddr2")
                if (supports_cec_LastValue2 == physicalAddr2) {
                    println("supports_cec2 Match found: CEC physical address matches.")
                    isHDMI_in_USE = true
                } else {
                    println("supports_cec2 Mismatch: CEC physical address does not match.")
                    isHDMI_in_USE = false
                }

                // Clearing the kernel ring buffer keeps later calls from matching this same frame
                // again.
                executeRootCommand("dmesg -C")

                return Pair(true,isHDMI_in_USE)
            }else{
                return Pair(false,isHDMI_in_USE)
            }
        }

         /**
          * Result codes that onComplete maps to readable power states.
          */
         val POWER_STATUS_UNKNOWN = -1
         val POWER_STATUS_ON = 0
         val POWER_STATUS_STANDBY = 1
         val POWER_STATUS_TRANSIENT_TO_ON = 2
         val POWER_STATUS_TRANSIENT_TO_STANDBY = 3


    }

    // Dynamic proxy handler for the HDMI-CEC callback interfaces
    class MaincallbackProxyListener : InvocationHandler{
        /**
         * A single handler serves every proxied callback interface. onComplete records the
         * declaring interface in CurrentCallback so that onComplete(Int) can tell which callback
         * fired. Unhandled calls, toString included, fall through to the handler's method of the
         * same name and parameters; args is null for methods without parameters.
         */
        override fun invoke( proxy: Any,  method: Method,  args: Array<Any>?): Any? {
            // Shadows the nullable parameter, so the loop and the indexing below never see null.
            val args = args ?: emptyArray()
            try {
                Log.d("HdmiHelper", "Start method ${method.name} | ${proxy.javaClass} | ${method.declaringClass}")
                // Recorded before dispatch, because onComplete(Int) reads CurrentCallback to
                // choose its output.
                if(method.name == "onComplete"){
                    CurrentCallback =  method.declaringClass.toString()
                }
                val length = args.size
                for (i in 0 until length) {
                    Log.d("HdmiHelper", "  - Arg($i): ${args[i]}")
                }

                if (method.name == "onReceived") {
                    when {
                        // A one-argument event goes to the reflective logger. A three-argument
                        // call is only logged here and never reaches the three-argument overload.
                        args.size == 1 -> {
                            onReceived(args[0])
                        }
                        args.size == 3 -> {
                            Log.d("HdmiHelper","onReceived: ${args.size}")
                        }
                    }
                } else if (method.name == "onComplete") {
                    // If args is empty or its first element is not an Int, the exception is caught
                    // below and null is returned.
                    onComplete(args[0] as Int)
                } else {
                    return if (method.name == "toString") {
                        this.toString()
                    } else {
                        // Looks up a public method of this handler with the same name and
                        // parameter types and returns its result. When no such method exists,
                        // NoSuchMethodException is caught and the call returns null.
                        javaClass.getMethod(method.name, *method.parameterTypes).invoke(this, *args)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Void callbacks return null; any exception is logged and swallowed, so a callback
            // never throws into the caller.
            return null
        }

        /**
         * Every getter is looked up on the event's runtime class. If any of them is missing, the
         * exception is printed and nothing more is logged for that event.
         */
        fun onReceived(event: Any) {
            Log.d("HdmiHelper", "onReceived(1): $event | ${event.javaClass}")
            try {
                val getPort = event.javaClass.getMethod("getPort")
                val isConnected = event.javaClass.getMethod("isConnected")
                val describeContents = event.javaClass.getMethod("describeContents")
                Log.d("HdmiHelper", "    - ${getPort.invoke(event)} | ${isConnected.invoke(event)} | ${describeContents.invoke(event)}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun onReceived(srcAddress: Int, params: ByteArray, hasVendorId: Boolean) {
            Log.d("HdmiHelper", "onReceived(3): $srcAddress | $params | $hasVendorId")
        }

        fun onComplete(result: Int) {
                // Class.toString gives "interface " plus the binary name, with $ before the nested
                // name, so the string has to be written in exactly that form. Any other interface
                // only has its raw result logged.
                if ("interface android.hardware.hdmi.HdmiPlaybackClient\$DisplayStatusCallback" == CurrentCallback) {
                Log.d("HdmiHelper", "DisplayStatusCallback onComplete: $result")

                // Example: a result of 1 gives "STANDBY". Both -1 and any unlisted code, such as
                // 7, give "OFF".
                val powerStatus = when (result) {
                    POWER_STATUS_UNKNOWN -> "OFF"
                    POWER_STATUS_ON -> "ON"
                    POWER_STATUS_STANDBY -> "STANDBY"
                    POWER_STATUS_TRANSIENT_TO_ON -> "Going to wakeup"
                    POWER_STATUS_TRANSIENT_TO_STANDBY -> "Going to Standby"
                    else -> "OFF"
                }
                Log.d("HdmiHelper", "onComplete: $powerStatus")
            } else {
                Log.d("HdmiHelper", "onComplete: $result")
            }
        }
    }
}
