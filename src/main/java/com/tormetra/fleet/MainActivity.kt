/*
 * Runs a camera-based attendance flow: one button captures a reference face photo, and two others
 * capture a photo for clocking in or out. A clock photo must pass a liveness check and then a face
 * match before the repository records it. launchCamera requests camera permission first if needed,
 * then creates a cache file and shares it through FileProvider. It stores the action type, URI and
 * file in pending fields, which the camera result callback reads and clears. The remaining buttons
 * open other screens or log out.
 */
package com.tormetra.fleet

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toFile
import androidx.lifecycle.lifecycleScope
import com.tormetra.fleet.data.AttendanceRepository
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Created in onCreate and used both to record clock events and to log out.
     */
    private lateinit var repo: AttendanceRepository

    private lateinit var faceAuth: FaceAuth

    private lateinit var cameraLauncher: androidx.activity.result.ActivityResultLauncher<Intent>
    private lateinit var cameraPermissionLauncher: androidx.activity.result.ActivityResultLauncher<String>
    /**
     * pendingType, pendingUri and pendingFile are set together in launchCamera just before the
     * camera starts, and the result callback depends on them.
     */
    private var pendingType: String? = null
    private var pendingUri: Uri? = null
    private var pendingFile: File? = null
    /**
     * Holds the requested action while the permission dialog is open, so it can be resumed once
     * the user answers.
     */
    private var permissionType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        repo = AttendanceRepository(this)

        faceAuth = FaceAuth(this)

        // Continues only on RESULT_OK with a pending type and URI; otherwise the else branch
        // clears them, so a cancelled capture leaves nothing behind for the next result.
        cameraLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && pendingType != null && pendingUri != null) {
                // Copied to a local because the fields are nulled below, before the coroutine
                // reads the value.
                val type = pendingType!!
                // FileProvider hands out content: URIs, and toFile throws for any non-file scheme.
                // The fallback then uses the file that createImageFile made for this capture.
                val filePath = try {
                    pendingUri!!.toFile().path
                } catch (_: Exception) {
                    // Fallback for URIs that are not file: URIs
                    pendingFile?.path ?: return@registerForActivityResult
                }
                // Cleared before the coroutine starts, so a new capture can set fresh values while
                // this one is still being processed.
                pendingType = null
                pendingUri = null
                lifecycleScope.launch {
                    // "register" stores the photo as the reference face; "in" and "out" go through
                    // liveness first, then matching.
                    if (type == "register") {
                        faceAuth.saveFace(filePath)
                        Toast.makeText(this@MainActivity, "Face registered", Toast.LENGTH_SHORT).show()
                    } else {
                        // decodeFile returns null for an unreadable image, and listOfNotNull then
                        // passes an empty list to the liveness check.
                        val liveness = faceAuth.runLivenessCheck(listOfNotNull(BitmapFactory.decodeFile(filePath)))
                        if (!liveness) {
                            Toast.makeText(this@MainActivity, "Liveness check failed", Toast.LENGTH_SHORT).show()
                            return@launch
                        }
                        val matched = faceAuth.verifyFace(filePath)
                        if (!matched) {
                            Toast.makeText(this@MainActivity, "Face verification failed", Toast.LENGTH_SHORT).show()
                        } else {
                            // Reached only after both checks pass; type here is "in" or "out", and
                            // it is recorded with the photo path.
                            repo.clock(type, filePath)
                            Toast.makeText(this@MainActivity, "Clocked $type", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                pendingType = null
                pendingUri = null
            }
        }

        // On grant, calls launchCamera again, which now passes the permission check and opens the
        // camera; a denial only shows a message.
        cameraPermissionLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.RequestPermission()) { granted ->
            val type = permissionType
            permissionType = null
            if (granted && type != null) {
                launchCamera(type)
            } else if (!granted) {
                Toast.makeText(this, "Camera permission required", Toast.LENGTH_SHORT).show()
            }
        }

        // The three capture buttons differ only in the type string, which decides the file name
        // and the branch taken in the result callback.
        findViewById<Button>(R.id.registerFaceBtn).setOnClickListener {
            launchCamera("register")
        }
        findViewById<Button>(R.id.clockInBtn).setOnClickListener {
            launchCamera("in")
        }
        findViewById<Button>(R.id.clockOutBtn).setOnClickListener {
            launchCamera("out")
        }
        findViewById<Button>(R.id.hoursBtn).setOnClickListener {
            startActivity(Intent(this, HoursActivity::class.java))
        }
        findViewById<Button>(R.id.payslipsBtn).setOnClickListener {
            startActivity(Intent(this, PayslipsActivity::class.java))
        }
        findViewById<Button>(R.id.reportIssueBtn).setOnClickListener {
            startActivity(Intent(this, ReportIssueActivity::class.java))
        }
        findViewById<Button>(R.id.addVehicleBtn).setOnClickListener {
            startActivity(Intent(this, AddVehicleActivity::class.java))
        }
        findViewById<Button>(R.id.tripBtn).setOnClickListener {
            startActivity(Intent(this, TripActivity::class.java))
        }
        // Opens LoginActivity and finishes this activity, so Back does not return to this screen
        // after logout.
        findViewById<Button>(R.id.logoutBtn).setOnClickListener {
            repo.logout()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun launchCamera(type: String) {
        // Without permission, the type is stored and the request is launched; the permission
        // callback re-enters this method later.
        val permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        if (permission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            permissionType = type
            cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
            return
        }
        val file = createImageFile(type)
        // The authority must match a FileProvider configured for the app, otherwise getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "com.tormetra.fleet.fileprovider", file)
        pendingType = type
        pendingUri = uri
        pendingFile = file
        // EXTRA_OUTPUT makes the camera app write the full image to the shared URI; the facing
        // extras only ask for the front camera.
        val intent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uri)
            putExtra("android.intent.extras.CAMERA_FACING", 1)
            putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            // Grants the camera app access to the content URI so it can write the photo.
            addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        cameraLauncher.launch(intent)
    }

    /**
     * Registration always reuses registered_face.jpg, deleting and recreating it so each new
     * capture replaces the reference. Clock photos get unique names from createTempFile, such as
     * clock_in_ followed by random digits and .jpg.
     */
    private fun createImageFile(type: String): File {
        val dir = File(cacheDir, "images")
        // mkdirs creates the images folder under cacheDir on first use.
        if (!dir.exists()) dir.mkdirs()
        if (type == "register") {
            val file = File(dir, "registered_face.jpg")
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            return file
        }
        return File.createTempFile("clock_${type}_", ".jpg", dir)
    }
}
