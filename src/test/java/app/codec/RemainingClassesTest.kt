/*
 * Exercises the smaller helper classes: ElfReader on a handmade ELF file and on a system binary,
 * the code point tiers, the fixed generators and BitMixer, a LooperThread queue driving
 * OperationScheduler, background runners that report on the main looper, TransactionRetryHandler
 * behind a proxy executor, the Kotlin helpers, the receivers and notifiers, PlatformMatcher and
 * ProcessKiller. Tests that depend on time move the Robolectric clock or idle the main looper
 * before asserting. writeElf lays out a header, three tables and four section headers, and each
 * call yields a fresh file that a test may corrupt.
 */
package app.codec

import android.content.Intent
import android.os.Looper
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class RemainingClassesTest {

    /** A 64-bit little-endian ELF file with a symbol table and no dynamic one. */
    private fun writeElf(): File {
        // Section names sit at offsets 1 (.shstrtab), 11 (.strtab) and 19 (.symtab). These are the
        // name values passed to section() below.
        val shstr = "\u0000.shstrtab\u0000.strtab\u0000.symtab\u0000".toByteArray()
        // Symbol names start at offset 1 (main) and offset 6 (helper). Offset 0 is the empty name.
        val str = "\u0000main\u0000helper\u0000".toByteArray()
        // Three 24-byte symbols that are zero except for their name fields. Entry 1 (byte 24)
        // points to offset 1 and entry 2 (byte 48) to offset 6, so the decoded names are null,
        // main, helper.
        val sym = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN).putInt(24, 1).putInt(48, 6).array()
        val dataStart = 64
        // The section headers follow the tables, at 64 + shstr.size + str.size + 72.
        val shoff = dataStart + shstr.size + str.size + sym.size
        val b = ByteBuffer.allocate(shoff + 4 * 64).order(ByteOrder.LITTLE_ENDIAN)
        // The 16-byte identification, whose class and data bytes mark the file as 64-bit and
        // little-endian.
        b.put(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1, 0)).put(ByteArray(8))
        // The section header offset lands at byte 40 of the header, which the corrupting step
        // reads back.
        b.putShort(1).putShort(62).putInt(1).putLong(0).putLong(0).putLong(shoff.toLong()).putInt(0)
        // Header size 64, no program headers, 64-byte section headers, 4 of them, and section 1
        // holds the section names.
        b.putShort(64).putShort(0).putShort(0).putShort(64).putShort(4).putShort(1)
        b.put(shstr).put(str).put(sym)
        fun section(name: Int, type: Int, offset: Int, size: Int, entSize: Long) {
            // Each header is 64 bytes: name, type, flags, address, offset, size, link, info,
            // alignment and entry size. The symbol table links to 2, the index of .strtab.
            b.putInt(name).putInt(type).putLong(0).putLong(0).putLong(offset.toLong()).putLong(size.toLong())
                .putInt(if (type == 2) 2 else 0).putInt(0).putLong(1).putLong(entSize)
        }
        section(0, 0, 0, 0, 0)
        section(1, 3, dataStart, shstr.size, 0)
        section(11, 3, dataStart + shstr.size, str.size, 0)
        // Type 2 with entry size 24 makes this the symbol table, and 72 / 24 gives three symbols.
        section(19, 2, dataStart + shstr.size + str.size, sym.size, 24)
        return File.createTempFile("tiny", ".elf").apply { writeBytes(b.array()); deleteOnExit() }
    }

    @Test
    fun elfReaderNamesSectionsAndSymbols() {
        val reader = ElfReader()
        reader.parse(writeElf())
        // .strtab is the only entry the reader is expected to list.
        assertEquals(listOf(".strtab"), reader.entries.map { it.name })
        assertEquals(".symtab", reader.primaryArray.label)
        assertArrayEquals(arrayOf(null, "main", "helper"), reader.primaryArray.decodedStrings)
        assertNull(reader.secondaryArray) // no dynamic symbol table: nothing, and no failure

        val file = writeElf()
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The write position is the section table offset read from byte 40, plus 64 to reach
        // header 1 (.shstrtab), plus 32 to reach its size field.
        bytes.putLong(bytes.getLong(40).toInt() + 64 + 32, 99_999) // .shstrtab claims more bytes than the file has
        file.writeBytes(bytes.array())
        try {
            // Parsing the oversized table must end in an IOException.
            ElfReader().parse(file)
            fail()
        } catch (expected: IOException) {
        }
    }

    @Test
    fun elfReaderOnSystemBinary() {
        val ls = File("/bin/ls")
        // The test is skipped where /bin/ls cannot be read.
        assumeTrue(ls.canRead())
        val reader = ElfReader()
        reader.parse(ls)
        // The test expects /bin/ls to contain .dynstr and to expose .dynsym as the secondary
        // array.
        assertTrue(reader.entries.any { it.name == ".dynstr" })
        assertEquals(".dynsym", reader.secondaryArray.label)
    }

    @Test
    fun codePointTiersCompactAndExpandBackAndForth() {
        // Each tier gets sample points ending at its top value. CodePointCompactor is checked at
        // the same 128 and 2047 as CompactCodePointCodec.
        val tiers = mapOf<CodePointCodec, IntArray>(
            CodepointRange() to intArrayOf(1, 65, 127), CompactCodePointCodec() to intArrayOf(128, 0x3b1, 2047),
            CodePointCompactor() to intArrayOf(128, 2047), OffsetRange() to intArrayOf(0x800, 0x20ac, 0xffff),
            CodePointUtil() to intArrayOf(0x10000, 0x1f600, 0x10ffff))
        for ((codec, points) in tiers) {
            for (cp in points) {
                assertTrue(codec.isValid(cp))
                val compact = codec.compact(cp)
                // Every compact value must lie in 0 until range, and expand must give back the
                // original code point.
                assertTrue(compact in 0 until codec.range)
                assertEquals(cp, codec.expand(compact))
            }
            // One past each tier's last sample is invalid, so 127, 2047, 0xffff and 0x10ffff are
            // the upper bounds.
            assertFalse(codec.isValid(points.last() + 1))
        }
        // expand(-1) gives the top value of its tier: 2047 for one and 0xffff for the other.
        assertEquals(2047, CompactCodePointCodec().expand(-1))
        assertEquals(0xffff, OffsetRange().expand(-1))
        // The cursor yields one code per character: 97 for 'a' and 233 for 'é'.
        val cursor = CharCursor("aé")
        val chars = mutableListOf<Int>()
        while (cursor.hasMore()) chars.add(cursor.nextChar())
        assertEquals(listOf('a'.code, 'é'.code), chars)
    }

    @Test
    fun generatorsRepeatAndMixerRotates() {
        // Two successive calls must return the same value.
        assertEquals(SeededRandom.nextInt(), SeededRandom.nextInt())
        assertEquals(XorShiftRandom.nextInt(), XorShiftRandom.nextInt())
        // The inputs are the sign bit alone, all ones but the lowest bit, and a mixed pattern.
        // Each is rotated by 55 and compared with the JDK result.
        for (value in longArrayOf(Long.MIN_VALUE, -2L, 0x0123456789abcdefL)) {
            assertEquals(java.lang.Long.rotateLeft(value, 55), BitMixer.rotateLeft(value, 55))
        }
    }

    /** Delayed tasks run on the test's clock: move it on, a little at a time, and let the queue thread follow. */
    private fun advanceClock(steps: Int) = repeat(steps) {
        // Five steps move the clock 150 ms, past the 50 ms delays in the scheduler test. The sleep
        // gives the queue thread real time to catch up.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30))
        Thread.sleep(30)
    }

    @Test
    fun queuesRunTimeAndCancelTasks() {
        val queue = LooperThread.startThread("test-queue")
        val ran = CountDownLatch(1)
        val never = Runnable { fail("removed task ran") }
        // A task 10 s away counts as pending and is found by contains until remove drops it. Its
        // failing body shows it never runs.
        assertTrue(queue.postDelayed(never, 10_000))
        assertTrue(queue.hasPending() && queue.contains(never))
        assertTrue(queue.remove(never))
        // The undelayed post running within two seconds shows that the queue thread is live.
        queue.post { ran.countDown() }
        assertTrue(ran.await(2, TimeUnit.SECONDS))

        val handled = CopyOnWriteArrayList<Operation>()
        val done = CountDownLatch(1)
        val scheduler = OperationScheduler()
        // All four delays are 50 ms, and the handler records every operation it receives.
        scheduler.configure(queue, { op, _ -> handled.add(op); done.countDown() }, 50, 50, 50, 50)
        scheduler.sendResend()
        // The resend is cancelled before the clock moves, so it is never handled.
        scheduler.cancelResend()
        scheduler.sendConfirm()
        try {
            // A second confirm while the first is still pending must throw a retryable
            // OperationException.
            scheduler.sendConfirm()
            fail()
        } catch (e: OperationException) {
            assertTrue(e.isRetryable)
        }
        advanceClock(5)
        assertTrue(done.await(2, TimeUnit.SECONDS))
        assertEquals(listOf(Operation.CONFIRM), handled)
        (queue as LooperThread).postQuitTask()
        Thread.sleep(100)
        assertFalse(queue.isRunning)
    }

    @Test
    fun backgroundWorkReportsOnTheMainThread() {
        // Runs each job on the calling thread.
        val direct = Executor { it.run() }
        val results = mutableListOf<Any?>()
        // Results go to the first callback and failures to the second, and the null result also
        // ends up in the second. These callbacks only run at the idle() below, which places them
        // after action and background.
        runOnExecutor(direct, { 6 * 7 }, { results.add(it) }, { results.add(it) })
        runOnExecutor(direct, { throw IllegalStateException("no") }, { results.add(it.message) }, { results.add(it) })
        runOnExecutor<Any?>(direct, { null }, { results.add(it) }, { results.add("null result") })
        // The action runs inside executeOnExecutor, so "action" is the first entry.
        ActionAsyncTask { results.add("action") }.executeOnExecutor(direct)
        val task = object : MainThreadTask() {
            override fun onBackground() { results.add("background") }
            override fun onMainThread() { results.add("main") }
        }
        // onBackground runs on the new thread, but onMainThread waits for the main looper, so
        // "main" comes last.
        Thread(task).apply { start(); join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("action", "background", 42, "no", "null result", "main"), results)
    }

    @Test
    fun transactionIsRetriedWhenTheReaderSubscribes() {
        val set = mutableListOf<Any>()
        // A dynamic proxy records the first argument of each executeWhenFree call. It answers
        // false to isBusy and null to any other method.
        val registry = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CommandExecutor::class.java)) { _, method, args ->
            if (method.name == "executeWhenFree") set.add(args[0])
            if (method.name == "isBusy") false else null
        } as CommandExecutor
        val reader = DeviceInfo("AA:BB", "reader")
        val handler = TransactionRetryHandler(registry, reader, null)
        // The reader is not subscribed yet, so attemptNow queues nothing.
        handler.attemptNow()
        assertTrue(set.isEmpty())
        // Subscribing queues exactly one SeosTransaction.
        reader.setSubscribed(true)
        assertTrue(set.single() is SeosTransaction)
        reader.setSubscribed(false)
        reader.setSubscribed(true) // stopped listening after the retry
        assertEquals(1, set.size)
    }

    @Test
    fun kotlinHelpers() {
        val closed = mutableListOf<String>()
        val error = try {
            // use closes the registered Closeables in reverse order, and it still closes the first
            // after the second has thrown.
            use {
                register(Closeable { closed.add("first"); throw IOException("first fails") })
                register(Closeable { closed.add("second"); throw IOException("second fails") })
            }
            null
        } catch (e: IOException) {
            e
        }
        assertEquals(listOf("second", "first"), closed)
        // The rethrown exception comes from the first close, which is the last registered
        // resource.
        assertEquals("second fails", error?.message)
        assertTrue(ExceptionFormatter.stackTraceToString(error!!).contains("second fails"))
        assertEquals("1-2-3", joinWith("-", listOf(1, 2, 3)))
        // The optional transform maps each item before the items are joined.
        assertEquals("a+a, b+b", joinWith(", ", listOf("a", "b")) { "$it+$it" })
        ValueHolder.create<String>().value = "set"
        // Each create gives a new holder, so the value set on the first one is not seen here.
        assertNull(ValueHolder.create<String>().value)
        try {
            ReflectiveCallActivity(RuntimeEnvironment.getApplication()).runReflectiveCall()
            fail()
        } catch (e: ClassNotFoundException) { // the class name is a hidden string
        }
    }

    @Test
    fun receiversTellTheirListeners() {
        val app = RuntimeEnvironment.getApplication()
        val heard = mutableListOf<Any>()
        // The hooks record 1 and 3, matching the extra values that trigger them below.
        val state = StateReceiver(app, object : StateReceiver.Listener {
            override fun onFirstState() { heard.add(1) }
            override fun onSecondState() { heard.add(3) }
        })
        state.register()
        fun send(value: Int) {
            // Every send uses the same action and extra key. Only the value differs.
            app.sendBroadcast(Intent(StringDecoder.decodeString("", '!', 'Q', '\u0001'))
                .putExtra(StringDecoder.readString("", '\u001d', '\u0005'), value))
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(1)
        send(3)
        state.unregister()
        // After unregister this broadcast reaches no listener, so heard stays [1, 3].
        send(1)
        assertEquals(listOf(1, 3), heard)

        // Delivery stops at the connectivity service, looked up by a hidden name: only (un)registering is checked.
        val monitor = NetworkMonitor(app)
        val action = StringDecoder.decodePair("", '\u00b0', '\u0001')
        monitor.startMonitoring {}
        // startMonitoring registers the monitor with a filter for the action from decodePair, and
        // stopMonitoring removes it.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === monitor && it.intentFilter.hasAction(action) })
        monitor.stopMonitoring()
        assertFalse(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === monitor })

        heard.clear()
        val notifier = BluetoothStateNotifier()
        notifier.setListener(object : BluetoothStateNotifier.Listener {
            override fun onEvent() { heard.add("event") }
            override fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) { heard.add(oldMode to newMode) }
        })
        notifier.notifyListener()
        notifier.notifyModeChanged(BluetoothMode.DUAL, BluetoothMode.PERIPHERAL)
        // After clearListener the next notifyListener reaches nobody.
        notifier.clearListener()
        notifier.notifyListener()
        assertEquals(listOf("event", BluetoothMode.DUAL to BluetoothMode.PERIPHERAL), heard)

        ShadowBuild.setManufacturer("Maker")
        ShadowBuild.setModel("Model")
        ShadowBuild.setProduct("Product")
        // The predicate only accepts lowercase values, so MATCHED shows that the matcher
        // lowercases the Build fields before testing them.
        val exact = PlatformMatcher(setOf({ m: String, mo: String, p: String -> listOf(m, mo, p) == listOf("maker", "model", "product") }))
        assertEquals(BleConnectionSettings.Variant.MATCHED, exact.matchPlatform())
        // When every predicate rejects, the result is UNMATCHED.
        assertEquals(BleConnectionSettings.Variant.UNMATCHED, PlatformMatcher(setOf({ _: String, _: String, _: String -> false })).matchPlatform())
    }

    @Test
    fun processKillerKillsItsOwnProcess() {
        ShadowProcess.setPid(4321) // Robolectric records the kill instead of signalling the JVM
        ProcessKiller.killOwnProcess()
        assertTrue(ShadowProcess.wasKilled(4321))
    }
}
