/*
 * Tests TerminalSDK the way a host calls it, against a BackendStub that each test starts and reads
 * back: its request log, issued OTPs and login JWTs. The builder's initialization listener writes
 * initOutcome, and each helper hands the SDK a listener that stores its answer in a local
 * variable. await then runs the main looper until that answer is set. setUp must point
 * NetworkClientConfig at the started stub before any SDK is built, and tearDown clears the static
 * connectedTerminals so terminals do not carry into the next test. TestAndroidKeyStore is an
 * in-memory keystore provider that one test registers only for the length of a try block.
 */
package io.weldaria.terminalsdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.os.ResultReceiver
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.telephony.TelephonyManager
import io.weldaria.softpos.library.DisconnectCallBack
import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.stub.backend.BackendStub
import io.weldaria.terminalsdk.data.dto.DataCenterStatus
import io.weldaria.terminalsdk.data.dto.LogRecord
import io.weldaria.terminalsdk.data.dto.OtpResponse
import io.weldaria.terminalsdk.data.dto.Pagination
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.listeners.CheckConnectivityListener
import io.weldaria.terminalsdk.listeners.ConnectTerminalListener
import io.weldaria.terminalsdk.listeners.GetTerminalByIdListener
import io.weldaria.terminalsdk.listeners.GetTerminalsListener
import io.weldaria.terminalsdk.listeners.JWTLoginListener
import io.weldaria.terminalsdk.listeners.SendOTPEmailListener
import io.weldaria.terminalsdk.listeners.SendOTPMobileListener
import io.weldaria.terminalsdk.listeners.TerminalSDKInitializationListener
import io.weldaria.terminalsdk.listeners.VerifyEmailListener
import io.weldaria.terminalsdk.listeners.VerifyMobileListener
import io.weldaria.terminalsdk.listeners.failures.ConnectTerminalFailure
import io.weldaria.terminalsdk.listeners.failures.GetTerminalByIdFailure
import io.weldaria.terminalsdk.listeners.failures.GetTerminalsFailure
import io.weldaria.terminalsdk.listeners.failures.JWTLoginFailure
import io.weldaria.terminalsdk.listeners.failures.OTPEmailFailure
import io.weldaria.terminalsdk.listeners.failures.OTPMobileFailure
import io.weldaria.terminalsdk.listeners.failures.VerifyEmailFailure
import io.weldaria.terminalsdk.listeners.failures.VerifyMobileFailure
import io.weldaria.terminalsdk.location.LocationPermissionDeniedException
import io.weldaria.terminalsdk.location.LocationSettingsActivity
import io.weldaria.terminalsdk.utils.AuthenticationException
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.hashTag
import kotlinx.coroutines.runBlocking
import org.bouncycastle.x509.X509V1CertificateGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityNrBuilder
import org.robolectric.shadows.CellInfoNrBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.security.auth.x500.X500Principal

/** The SDK's start as a host calls it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TerminalSdkStartTest {
    /**
     * JUnit creates a new test instance per method, so each test gets its own stub with an empty
     * request log. Requests are logged as "METHOD path" strings, which is the form the assertions
     * compare.
     */
    private val backend = BackendStub()
    private lateinit var activity: Activity
    private lateinit var sara: String
    /**
     * Holds "success" or the failure's Throwable. null means no answer yet, which is what await
     * polls for, so tests reset it to null before building again.
     */
    private var initOutcome: Any? = null
    /**
     * Set only by verifyEmail's onWeldariaException callback, which reports an error apart from
     * the success or failure answer.
     */
    private var lastException: WeldariaException? = null

    @Before
    fun setUp() {
        NetworkClientConfig.apiBaseUrl = backend.start()
        sara = backend.addUser("Sara", "sara@example.com", "+966500000001")
        backend.addTerminal(sara, "10000001", "Front desk")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With the permission granted, building the SDK goes straight to provisioning. The
        // location test denies it to reach the LocationSettingsActivity step.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        backend.shutdown()
        TerminalSDK.connectedTerminals.clear()
    }

    /**
     * Every call builds a new SDK, and building alone starts provisioning. Its outcome reaches
     * initOutcome through the listener.
     */
    private fun sdk() = TerminalSDK.Builder()
        .activity(activity)
        .googleCloudProjectNumber(1L)
        .initializationListener(object : TerminalSDKInitializationListener {
            override fun onInitializationSuccess() { initOutcome = "success" }
            override fun onInitializationFailure(throwable: Throwable) { initOutcome = throwable }
        })
        .build()

    /** Runs the main looper until [result] gives a value (the SDK answers on the main thread). */
    private fun <T> await(result: () -> T?): T {
        // The SDK answers on the main thread, while network work runs elsewhere. Each pass
        // therefore runs the posted main-looper tasks, checks for a non-null result and sleeps 5
        // ms. After 20 seconds it throws AssertionError.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            result()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("no answer")
    }

    private fun sendEmailOtp(sdk: TerminalSDK, email: String): Any {
        var answer: Any? = null
        sdk.sendEmailOTP(email, object : SendOTPEmailListener {
            override fun onSendOTPEmailSuccess(otpResponse: OtpResponse) { answer = otpResponse }
            override fun onSendOTPEmailFailure(otpEmailFailure: OTPEmailFailure) { answer = otpEmailFailure }
        })
        // Returns either the OtpResponse or the OTPEmailFailure, so callers check the type.
        return await { answer }
    }

    private fun verifyEmail(sdk: TerminalSDK, email: String, code: String): Any {
        var answer: Any? = null
        sdk.verifyEmailOTP(email, code, object : VerifyEmailListener {
            override fun onVerifyEmailSuccess(user: User) { answer = user }
            override fun onVerifyEmailFailure(verifyEmailFailure: VerifyEmailFailure) { answer = verifyEmailFailure }
            // This callback does not set answer, so await keeps waiting for the success or failure
            // callback.
            override fun onWeldariaException(weldaRiaException: WeldariaException) { lastException = weldaRiaException }
        })
        return await { answer }
    }

    private fun login(sdk: TerminalSDK, email: String): User {
        sendEmailOtp(sdk, email)
        // The code comes from the stub's last issued OTP. The !! throws if none was issued, and
        // the cast throws if verification answered with a failure.
        return verifyEmail(sdk, email, backend.lastOtp(email)!!) as User
    }

    private fun jwtLogin(sdk: TerminalSDK, jwt: String): Any {
        var answer: Any? = null
        sdk.jwtLogin(jwt, object : JWTLoginListener {
            override fun onJWTLoginSuccess(terminal: Terminal) { answer = terminal }
            override fun onJWTLoginFailure(jwtLoginFailure: JWTLoginFailure) { answer = jwtLoginFailure }
        })
        return await { answer }
    }

    private fun terminalsOf(user: User): List<TerminalConnection> {
        var answer: Any? = null
        // Asks for page 1 with 10 per page. The pagination object is ignored.
        user.listTerminals(1, 10, object : GetTerminalsListener {
            override fun onGetTerminalsSuccess(terminalsConnection: List<TerminalConnection>, pagination: Pagination?) { answer = terminalsConnection }
            override fun onGetTerminalsFailure(getTerminalsFailure: GetTerminalsFailure) { answer = getTerminalsFailure }
        })
        // The cast to List is checked at runtime for the class only, so a GetTerminalsFailure
        // answer throws ClassCastException here.
        @Suppress("UNCHECKED_CAST")
        return await { answer } as List<TerminalConnection>
    }

    @Test
    fun buildingTheSdkProvisionsTheDeviceAndReportsTheOutcome() {
        val sdk = sdk()
        // Provisioning asks the trust service for a nonce, then stops at the device's key
        // attestation (no AndroidKeyStore on the JVM): the listener hears the failure.
        assertTrue(await { initOutcome } is WeldariaException)
        // Only the nonce was fetched. No provision request was sent, no device token was stored
        // and no user exists.
        assertEquals(listOf("GET trust/nonce"), backend.requests)
        assertNull(sdk.storedDeviceToken)
        assertTrue(sdk.users.isEmpty())

        // With a keystore that attests (as a device's does), the trust service provisions the
        // device; the key names then stop at the hidden class table, and the listener hears that.
        initOutcome = null
        // A provider registered under the name AndroidKeyStore serves the SDK's keystore and EC
        // key-pair lookups from memory. It is removed in finally so other tests in the same JVM do
        // not see it.
        Security.addProvider(TestAndroidKeyStore())
        try {
            sdk()
            // Only the message prefix is checked.
            assertTrue((await { initOutcome } as WeldariaException).message!!.startsWith("hidden class table entry"))
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
        // The log holds both builds: the first build's nonce, then the second build's nonce and
        // its provision request.
        assertEquals(listOf("GET trust/nonce", "GET trust/nonce", "POST trust/provision"), backend.requests)
    }

    @Test
    fun withoutTheLocationPermissionBuildingTheSdkAsksForItRetriesWhenGrantedAndFailsWhenRefused() {
        val app = shadowOf(activity.application)
        // Waits for the started LocationSettingsActivity intent and takes its single extra, a
        // ResultReceiver. It then sends resultCode as that activity would. single() fails if the
        // intent carries more than one extra.
        fun answerTheLocationStep(resultCode: Int) {
            val intent = await { shadowOf(activity).nextStartedActivity }
            assertEquals(LocationSettingsActivity::class.java.name, intent.component?.className)
            val extras = intent.extras!!
            @Suppress("DEPRECATION")
            (extras.get(extras.keySet().single()) as ResultReceiver).send(resultCode, null)
        }
        app.denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        sdk()
        answerTheLocationStep(LocationSettingsActivity.RESULT_PERMISSION_DENIED)
        assertTrue(await { initOutcome } is LocationPermissionDeniedException)
        // A refused permission fails the start before any request reaches the backend.
        assertTrue(backend.requests.isEmpty())

        // Granted: provisioning is tried again and goes on to the trust service.
        initOutcome = null
        sdk()
        // The permission is granted before the result is sent, so the retried provisioning finds
        // it.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        answerTheLocationStep(Activity.RESULT_OK)
        assertTrue(await { initOutcome } is WeldariaException)
        // Without the test keystore, the retry stops after the nonce fetch, as in the first test.
        assertEquals(listOf("GET trust/nonce"), backend.requests)
    }

    @Test
    fun theSdkStartsItsWatchdogAndRuntimeChecksAndUploadsStoredLogs() {
        val prefs = TerminalSharedPreferences(activity)
        // Each call stores one more log record with a random id.
        fun storeLog() = prefs.addLog(LogRecord(java.util.UUID.randomUUID().toString(), "screen", null, "Screen", "2026-12-16 10:00:00.000000"))
        // A log stored before any user logged in waits for the log-in, then goes up with the user's token.
        storeLog()
        val sdk = sdk()
        // The watchdog is found by its thread name among all live threads.
        assertTrue(Thread.getAllStackTraces().keys.any { it.name == "weldaria-anr-watchdog" })
        // IntegrityState is reached by reflection. isFlagged is called with a null receiver, so it
        // is static, and setAccessible is needed because it is not public.
        val integrity = Class.forName("io.weldaria.terminalsdk.utils.IntegrityState").getDeclaredMethod("isFlagged")
        assertEquals(true, integrity.apply { isAccessible = true }.invoke(null))
        fun uploads() = backend.requests.count { it == "POST terminals/v1/logs" }
        // The log stored before any login is not sent while no user is logged in.
        assertEquals(0, uploads())
        login(sdk, "sara@example.com")
        // takeIf returns null until the condition holds, which keeps await polling. Here it waits
        // for exactly one upload, then for the stored logs to be emptied.
        await { uploads().takeIf { it == 1 } }
        await { true.takeIf { prefs.getLogs() == null } }
        // Built again with the stored user, the SDK uploads what was stored since.
        storeLog()
        // The new build finds the user already stored and sends the second log without another
        // login, bringing the count to 2.
        sdk()
        await { uploads().takeIf { it == 2 } }
        await { true.takeIf { prefs.getLogs() == null } }
    }

    @Test
    fun theStartTagsCrashReportsWithTheWhole36BitIdOfA5gCell() {
        // Worked example: 0xF_0000_0001 is 64424509441, a 36-bit value. Cutting it to 32 bits
        // would leave 1, so the expected tag tells a whole id apart from a cut one.
        val nci = 0xF_0000_0001L
        val cell = CellInfoNrBuilder.newBuilder().setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(nci).build()).build()
        shadowOf(activity.getSystemService(TelephonyManager::class.java)).setAllCellInfo(listOf(cell))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "5a1e")
        sdk()
        // The expected tag is the decimal string of the whole id passed through hashTag.
        assertEquals(nci.toString().hashTag(), CrashReportingHelper.tagsSnapshot()["cell_id"])
    }

    @Test
    fun connectivityCheckListsEachServiceReachableThenUnreachable() {
        val sdk = sdk()
        fun check(): List<DataCenterStatus> {
            var answer: List<DataCenterStatus>? = null
            sdk.checkConnectivity(object : CheckConnectivityListener {
                override fun onConnectivityChecked(results: List<DataCenterStatus>) { answer = results }
            })
            return await { answer }
        }
        val up = check()
        // When the stub is up, the three services are listed in this order, each with a latency
        // and no error.
        assertEquals(listOf("API", "Reader", "Trust"), up.map { it.name })
        assertTrue(up.all { it.isReachable && it.latencyMs != null && it.error == null })
        backend.shutdown()
        val down = check()
        // After shutdown, the same names come back in the same order, and each one is unreachable
        // and carries an error.
        assertTrue(down.map { it.name } == up.map { it.name } && down.none { it.isReachable || it.error == null })
    }

    @Test
    fun otpIsSentByEmailAndBySms() {
        val sdk = sdk()
        assertTrue(sendEmailOtp(sdk, "sara@example.com") is OtpResponse)
        assertNotNull(backend.lastOtp("sara@example.com"))

        var answer: Any? = null
        sdk.sendMobileOTP("+966500000001", object : SendOTPMobileListener {
            override fun onSendOTPMobileSuccess(otpResponse: OtpResponse) { answer = otpResponse }
            override fun onSendOTPMobileFailure(otpMobileFailure: OTPMobileFailure) { answer = otpMobileFailure }
        })
        assertTrue(await { answer } is OtpResponse)
        // The SMS code is read from the stub under the phone number it was sent to.
        val code = backend.lastOtp("+966500000001")!!

        var verified: Any? = null
        sdk.verifyMobileOTP("+966500000001", code, object : VerifyMobileListener {
            override fun onVerifyMobileSuccess(user: User) { verified = user }
            override fun onVerifyMobileFailure(verifyMobileFailure: VerifyMobileFailure) { verified = verifyMobileFailure }
        })
        // Verifying by phone gives the same user as the email path, with the name set in setUp.
        assertEquals("Sara", (await { verified } as User).name)
    }

    @Test
    fun verifiedOtpGivesTheUserWhoIsStoredAndFoundAgain() {
        val sdk = sdk()
        val user = login(sdk, "sara@example.com")
        // The user's UUID is the id the stub returned from addUser. sdk.users pairs each UUID with
        // a name.
        assertEquals(sara, user.userUUID)
        assertEquals(listOf(sara to "Sara"), sdk.users)
        // getUserByUUID suspends, hence runBlocking. An unknown UUID gives null.
        assertEquals("sara@example.com", runBlocking { sdk.getUserByUUID(sara) }?.email)
        assertNull(runBlocking { sdk.getUserByUUID("no-such-user") })
    }

    @Test
    fun invalidOtpIsRefused() {
        val sdk = sdk()
        sendEmailOtp(sdk, "sara@example.com")
        // The stub does not accept this code.
        val answer = verifyEmail(sdk, "sara@example.com", "000000x")
        assertTrue(answer is VerifyEmailFailure.GeneralFailure)
        // The failure reaches the listener as GeneralFailure and, separately, as an
        // AuthenticationException, and no user is stored.
        assertTrue(lastException is AuthenticationException)
        assertTrue(sdk.users.isEmpty())
        // A field the backend refuses reaches the host with the backend's reason.
        assertTrue(sendEmailOtp(sdk, "").toString().contains("email is required"))
    }

    @Test
    fun userListsTerminalsAndGetsOneById() {
        val user = login(sdk(), "sara@example.com")
        val listed = terminalsOf(user)
        assertEquals(listOf("10000001"), listed.map { it.terminalConnectionData.tid })

        var answer: Any? = null
        user.getTerminal("10000001", object : GetTerminalByIdListener {
            override fun onGetTerminalSuccess(terminalConnection: TerminalConnection) { answer = terminalConnection }
            override fun onGetTerminalFailure(getTerminalByIdFailure: GetTerminalByIdFailure) { answer = getTerminalByIdFailure }
        })
        val connection = await { answer } as TerminalConnection
        // Fetching one terminal by tid gives the same connection data as the listing.
        assertEquals(listed[0].terminalConnectionData, connection.terminalConnectionData)
    }

    @Test
    fun eachUserListsAndGetsItsOwnTerminalsWhoeverLoggedInLast() {
        val omar = backend.addUser("Omar", "omar@example.com", "+966500000002")
        backend.addTerminal(omar, "20000001", "Back office")
        val sdk = sdk()
        val saraUser = login(sdk, "sara@example.com")
        login(sdk, "omar@example.com")
        // Omar logged in last, so he is the active user. Listing through Sara's User object makes
        // Sara active again before the request.
        assertEquals("Omar", sdk.terminalSharedPreferences.activeUserName)
        assertEquals(listOf("10000001"), terminalsOf(saraUser).map { it.terminalConnectionData.tid })
        assertEquals("Sara", sdk.terminalSharedPreferences.activeUserName)
        // Omar is found again from the stored users, and each user's list holds only that user's
        // own terminal.
        val omarAgain = runBlocking { sdk.getUserByUUID(omar) }!!
        assertEquals(listOf("20000001"), terminalsOf(omarAgain).map { it.terminalConnectionData.tid })
        var answer: Any? = null
        saraUser.getTerminal("10000001", object : GetTerminalByIdListener {
            override fun onGetTerminalSuccess(terminalConnection: TerminalConnection) { answer = terminalConnection }
            override fun onGetTerminalFailure(getTerminalByIdFailure: GetTerminalByIdFailure) { answer = getTerminalByIdFailure }
        })
        // A lookup made through Sara's object after the switches is still made as Sara.
        assertEquals(sara, (await { answer } as TerminalConnection).terminalConnectionData.userUUID)
    }

    @Test
    fun jwtLoginGivesTheTerminalThatGetTerminalFinds() {
        val sdk = sdk()
        // The stub issues a login JWT for the terminal's tid.
        val terminal = jwtLogin(sdk, backend.loginJwt("10000001")) as Terminal
        assertEquals("10000001", terminal.tid)
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        // getTerminal finds the logged-in terminal by its UUID, returns the same instance and
        // rebinds it to the activity passed in. An unknown id gives null.
        assertSame(terminal, sdk.getTerminal(other, terminal.terminalUUID))
        assertSame(other, terminal.activity)
        assertNull(sdk.getTerminal(other, "unknown"))
        // A malformed token gives LoginFailure.
        assertTrue(jwtLogin(sdk, "not-a-jwt") is JWTLoginFailure.LoginFailure)
    }

    @Test
    fun connectStopsAtProvisioningBeforeTheReaderIsLinked() {
        // single() also asserts that the user has exactly one terminal.
        val connection = terminalsOf(login(sdk(), "sara@example.com")).single()
        var answer: Any? = null
        connection.connect(activity, object : ConnectTerminalListener {
            override fun onConnectTerminalSuccess(terminal: Terminal) { answer = terminal }
            override fun onConnectTerminalFailure(connectTerminalFailure: ConnectTerminalFailure) { answer = connectTerminalFailure }
        })
        assertTrue(await { answer } is ConnectTerminalFailure.Failure)
        // Connect fails before sending any connect or reader-link request and adds nothing to
        // connectedTerminals.
        assertTrue(backend.requests.none { it.endsWith("/connect") || it.contains("reader/link") })
        assertTrue(TerminalSDK.connectedTerminals.isEmpty())
    }

    @Test
    fun disconnectEndsTheTerminalOnTheBackend() {
        val terminal = jwtLogin(sdk(), backend.loginJwt("10000001")) as Terminal
        var answer: Any? = null
        terminal.disconnectTerminal(object : DisconnectCallBack {
            override fun onSuccess() { answer = "disconnected" }
            override fun onFailure(error: WeldaRiaError) { answer = error }
        })
        assertEquals("disconnected", await { answer })
        // Disconnect posts to the backend's disconnect endpoint and leaves the terminal not ready.
        assertTrue("POST terminals/v1/disconnect" in backend.requests)
        assertFalse(terminal.isTerminalReady())
    }

    @Test
    fun withoutNetworkEveryLogInStepFailsLocally() {
        val sdk = sdk()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the SDK see no connection.
        shadowOf(cm).setActiveNetworkInfo(null)
        // Successes are collected too, so an unexpected success shows up in the comparison below.
        val failures = mutableListOf<Any>()
        sdk.sendEmailOTP("sara@example.com", object : SendOTPEmailListener {
            override fun onSendOTPEmailSuccess(otpResponse: OtpResponse) { failures += otpResponse }
            override fun onSendOTPEmailFailure(otpEmailFailure: OTPEmailFailure) { failures += otpEmailFailure }
        })
        sdk.verifyEmailOTP("sara@example.com", "1", object : VerifyEmailListener {
            override fun onVerifyEmailSuccess(user: User) { failures += user }
            override fun onVerifyEmailFailure(verifyEmailFailure: VerifyEmailFailure) { failures += verifyEmailFailure }
        })
        sdk.sendMobileOTP("+966500000001", object : SendOTPMobileListener {
            override fun onSendOTPMobileSuccess(otpResponse: OtpResponse) { failures += otpResponse }
            override fun onSendOTPMobileFailure(otpMobileFailure: OTPMobileFailure) { failures += otpMobileFailure }
        })
        sdk.verifyMobileOTP("+966500000001", "1", object : VerifyMobileListener {
            override fun onVerifyMobileSuccess(user: User) { failures += user }
            override fun onVerifyMobileFailure(verifyMobileFailure: VerifyMobileFailure) { failures += verifyMobileFailure }
        })
        sdk.jwtLogin("jwt", object : JWTLoginListener {
            override fun onJWTLoginSuccess(terminal: Terminal) { failures += terminal }
            override fun onJWTLoginFailure(jwtLoginFailure: JWTLoginFailure) { failures += jwtLoginFailure }
        })
        // All five calls are made before waiting, then the test waits for five answers. The list
        // comparison requires them to arrive in call order.
        await { failures.takeIf { it.size == 5 } }
        assertEquals(
            listOf(
                OTPEmailFailure.AuthenticationFailure(NO_NETWORK),
                VerifyEmailFailure.GeneralFailure(NO_NETWORK),
                OTPMobileFailure.AuthenticationFailure(NO_NETWORK),
                VerifyMobileFailure.VerificationFailure(NO_NETWORK),
                JWTLoginFailure.LoginFailure(NO_NETWORK),
            ),
            failures
        )
        // None of the log-in steps sent an auth request.
        assertTrue(backend.requests.none { it.contains("auth/") })
    }

    private companion object {
        /**
         * The message each no-network failure carries.
         */
        const val NO_NETWORK = "No network connection available"
    }

    /** A device keystore for the JVM: EC keys, each with a one-certificate chain, held in memory. */
    private class TestAndroidKeyStore : Provider("AndroidKeyStore", "1", "test keystore") {
        /**
         * Maps each alias to its certificate chain. It is shared by Generator and Store as inner
         * classes, so a key generated under an alias is then visible through the keystore.
         */
        private val chains = mutableMapOf<String, Array<Certificate>>()

        init {
            // Each lookup of a service creates a new engine; the constructor parameter is ignored.
            putService(object : Service(this, "KeyPairGenerator", "EC", "", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator()
            })
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store()
            })
        }

        private inner class Generator : KeyPairGeneratorSpi() {
            /**
             * Stays empty unless the spec form of initialize is called. The keysize form leaves it
             * unchanged.
             */
            private var alias = ""
            override fun initialize(keysize: Int, random: SecureRandom?) = Unit
            override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
                // A spec of any other type throws ClassCastException.
                alias = (params as KeyGenParameterSpec).keystoreAlias
            }
            @Suppress("DEPRECATION")
            override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC", "BC").generateKeyPair().also {
                chains[alias] = arrayOf(X509V1CertificateGenerator().apply {
                    setSerialNumber(BigInteger.ONE)
                    setIssuerDN(X500Principal("CN=$alias"))
                    setSubjectDN(X500Principal("CN=$alias"))
                    setNotBefore(Date())
                    setNotAfter(Date(System.currentTimeMillis() + 60_000))
                    setPublicKey(it.public)
                    setSignatureAlgorithm("SHA256withECDSA")
                }.generate(it.private, "BC"))
            }
        }

        private inner class Store : KeyStoreSpi() {
            override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
            /**
             * Reads come from chains, so only aliases created by Generator exist, and each counts
             * as a key entry.
             */
            override fun engineGetCertificateChain(alias: String): Array<Certificate>? = chains[alias]
            override fun engineGetCertificate(alias: String): Certificate? = chains[alias]?.first()
            override fun engineAliases(): Enumeration<String> = Collections.enumeration(chains.keys)
            override fun engineContainsAlias(alias: String) = alias in chains
            override fun engineSize() = chains.size
            override fun engineIsKeyEntry(alias: String) = alias in chains
            override fun engineIsCertificateEntry(alias: String) = false
            override fun engineGetCertificateAlias(cert: Certificate?): String? = null
            /**
             * No key object is ever returned, only certificates.
             */
            override fun engineGetKey(alias: String?, password: CharArray?): Key? = null
            override fun engineGetCreationDate(alias: String?): Date? = null
            /**
             * Entries can be deleted, but setting entries or storing the keystore throws
             * UnsupportedOperationException.
             */
            override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
            override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
            override fun engineDeleteEntry(alias: String?) { chains.remove(alias) }
            override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        }
    }
}
