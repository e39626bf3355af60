/*
 * Lets the signed-in user view their profile picture, replace it with a new one cropped to a
 * square, and upload it. On create it shows a bitmap handed over through
 * AppDelegate.transitionImage, or else loads the picture from the server with Glide. The
 * take-picture item starts the CropImage pick flow; onActivityResult and
 * onRequestPermissionsResult then request camera or storage permission where needed and pass the
 * chosen image into the crop activity. A successful crop stores the file path in croppedFileName
 * and sets enableSave, which onPrepareOptionsMenu reads to enable the save item; savePicture posts
 * that file through ApiRequest and finishes the activity on success.
 */
package com.teldelor.demo.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.teldelor.demo.R
import com.teldelor.demo.models.menu.ApplicationMenuItemBase
import com.teldelor.demo.tools.AppDelegate
import com.teldelor.demo.tools.ColorManager
import com.teldelor.demo.tools.GlideApp
import com.teldelor.demo.tools.request.ApiCommunicatorReceiver
import com.teldelor.demo.tools.request.ApiRequest
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.IOException
import java.util.HashMap

class ProfileImageActivity : BaseCheckAuthActivity() {


    /**
     * Stays false until a crop succeeds; onPrepareOptionsMenu uses it to enable or disable the
     * save item.
     */
    private var enableSave = false
    /**
     * Holds the picked image while storage permission is requested, so onRequestPermissionsResult
     * can start the crop with it.
     */
    private var mCropImageUri: Uri? = null
    /**
     * Local path of the cropped image; savePicture does nothing while it is null or empty.
     */
    private var croppedFileName: String? = null
    /**
     * Filled from the IMAGE_TAG extra in onCreate and written to the log.
     */
    private var imageUri: String? = null


    companion object {
        val IMAGE_TAG = "com.teldelor.ProfileImageActivity.image_tag"
        private var TAG = "ProfileImageActivity"

        /**
         * Built once, when the companion object is first used; AppDelegate's event and its apiUrl
         * must both be non-null then, or the !! operators throw. For an apiUrl of A the result is
         * A followed by "/app/image/?".
         */
        private val externalUrl = StringBuilder().apply {
            append(AppDelegate.getInstance().event!!.apiUrl!!)
            append("/app/image/?")
        }.toString()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_image)
        setSupportActionBar(findViewById(R.id.toolbar))

        // The handed-over bitmap is used once and cleared, and the progress bar is hidden because
        // no network load follows.
        if (AppDelegate.getInstance().transitionImage != null) {
            findViewById<ImageView>(R.id.profileImage).setImageBitmap(AppDelegate.getInstance().transitionImage)
            AppDelegate.getInstance().transitionImage = null
            findViewById<ProgressBar>(R.id.profileProgressBar).visibility = View.GONE
        } else {
            showProfilePicture()
        }

        if (intent.hasExtra(IMAGE_TAG)) {
            imageUri = intent.getStringExtra(IMAGE_TAG)
            Log.d(TAG, "image uri: $imageUri")
        }

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and leads to
        // backToProfile.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile_image, menu)

        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            // Each icon is mutated before the color filter is applied, so the tint stays on this
            // menu's icon instance.
            item.icon.mutate().setColorFilter(ColorManager.getPrimaryFontColor(), PorterDuff.Mode.SRC_IN)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> backToProfile()
            R.id.menu_profile_save -> savePicture()
            R.id.menu_profile_take_picture -> takePicture()
            else -> {}
        }
        // The superclass result is returned for every item, including the three handled above.
        return super.onOptionsItemSelected(item)
    }

    private fun backToProfile() {
        val config = AppDelegate.getInstance().config
        // Requires a non-null config whose user profile menu item can be cast to
        // ApplicationMenuItemBase; otherwise this throws.
        MainActivity.selectMenu(this, config!!.getAppMenuUserProfile() as ApplicationMenuItemBase)

    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.menu_profile_save)
        // Runs again after each invalidateOptionsMenu call; until a crop succeeds the save item is
        // disabled and its icon drawn at alpha 128 of 255.
        item.isEnabled = enableSave
        val icon = item.icon
        icon.alpha = if (enableSave) 255 else 128

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Request permission on marshmallow and above
     * that we can take photo from this app
     */
    private fun takePicture() {
        // start picker to get image for cropping and then use the image in cropping activity
        if (CropImage.isExplicitCameraPermissionRequired(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Camera permission is asked for only on API 23 and later when CropImage reports it as
            // required; the answer arrives in onRequestPermissionsResult with
            // CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE)
        } else {
            // The chooser's result comes back to onActivityResult with
            // PICK_IMAGE_CHOOSER_REQUEST_CODE.
            CropImage.startPickImageActivity(this)
        }
    }

    private fun savePicture() {
        // Without a cropped file nothing happens; otherwise the progress bar stays visible until
        // one of the callbacks or the catch block hides it.
        if (!TextUtils.isEmpty(croppedFileName)) {
            val bar = findViewById<ProgressBar>(R.id.profileProgressBar)
            bar?.visibility = View.VISIBLE

            try {
                val req = ApiRequest()

                val url = ""
                val params = HashMap<String, String>()
                // The default user parameters from AppDelegate are sent together with the
                // otherwise empty params map.
                val userParams = AppDelegate.getInstance().defaultUserRequestParams()

                // The cropped file is posted with the tags "sendphoto" and "sendimage"; each of
                // the three outcomes hides the progress bar, but only a response closes the
                // screen.
                req.receivePost("sendphoto", url, params, userParams, croppedFileName!!, "sendimage", object : ApiCommunicatorReceiver {
                    @SuppressLint("StaticFieldLeak")
                    override fun receiveResponse(response: String, tag: String) {
                        val bar = this@ProfileImageActivity.findViewById<ProgressBar>(R.id.profileProgressBar)
                        bar?.visibility = View.GONE
                        object : AsyncTask<Void, Void, Void>() {
                            override fun doInBackground(vararg params: Void): Void? {
                                return null
                            }
                        }.execute()
                        // Closes the screen after a successful upload, returning to the previous
                        // activity.
                        finish()
                    }

                    // Only the progress bar is hidden here, so the user gets no message and can
                    // try saving again.
                    override fun receiveError(errorCode: Int, reasonPhrase: String, tag: String) {
                        val bar = this@ProfileImageActivity.findViewById<ProgressBar>(R.id.profileProgressBar)
                        bar?.visibility = View.GONE
                    }

                    override fun noInternetConnection(tag: String) {
                        val bar = this@ProfileImageActivity.findViewById<ProgressBar>(R.id.profileProgressBar)
                        bar?.visibility = View.GONE
                    }

                })
            } catch (e: IOException) {
                // An IOException from building or sending the request hides the progress bar and
                // shows a toast instead of crashing.
                e.printStackTrace()
                bar?.visibility = View.GONE
                Toast.makeText(this, "Saving failed", Toast.LENGTH_LONG).show()
            }

        }
    }

    private fun showProfilePicture() {
        // For a userId of 42 this gives the base URL followed by "model=visitor&id=42".
        val imagePath = externalUrl + "model=visitor" + "&id=" + AppDelegate.getInstance().userId
        Log.d(TAG, "image url: $imagePath")
        GlideApp.with(this)
                .load(imagePath)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        val bar = this@ProfileImageActivity.findViewById<ProgressBar>(R.id.profileProgressBar)
                        bar?.visibility = View.GONE
                        // Returning false lets Glide go on with its own handling of the failure on
                        // the target ImageView.
                        return false
                    }

                    override fun onResourceReady(drawable: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        val bar = this@ProfileImageActivity.findViewById<ProgressBar>(R.id.profileProgressBar)
                        bar?.visibility = View.GONE
                        // Returning false lets Glide put the loaded drawable into the ImageView as
                        // usual.
                        return false
                    }
                })
                .into(findViewById<View>(R.id.profileImage) as ImageView)
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // handle result of pick image chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val imageUri = CropImage.getPickImageResultUri(this, data)

            // For API >= 23 we need to check specifically that we have permissions to read external storage
            var requirePermissions = false
            // When storage access must be granted first, the URI is kept in mCropImageUri and the
            // crop starts later from onRequestPermissionsResult.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {

                // request permissions and handle the result in onRequestPermissionsResult()
                requirePermissions = true
                mCropImageUri = imageUri
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
            }

            if (!requirePermissions) {
                // Without a permission step the crop starts right away.
                startCropImageActivity(imageUri)
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is read before resultCode is checked, since both the success and the
            // error branches use it.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // This path becomes the upload file; enableSave and invalidateOptionsMenu make the
                // save item usable.
                croppedFileName = result.uri.path
                val profileImage = findViewById<ImageView>(R.id.profileImage)
                profileImage?.setImageURI(result.uri)
                enableSave = true
                invalidateOptionsMenu()


            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A toast appears only when both the result and its error are present; other
                // result codes, such as a cancelled crop, do nothing.
                result?.let {
                    if (result.error != null)
                        Toast.makeText(this, "Cropping failed: " + result.error.message, Toast.LENGTH_LONG).show()

                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // One permission is requested at a time, so only the first grant result is checked; an
            // empty array counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start pick image activity
                CropImage.startPickImageActivity(this)
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // The crop can only go on if the URI saved in onActivityResult is still present along
            // with the grant.
            if (mCropImageUri != null && grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start crop image activity
                startCropImageActivity(mCropImageUri!!)
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Start crop image activity for the given image.
     */
    private fun startCropImageActivity(imageUri: Uri) {
        // The crop is fixed to a 1:1 ratio with guidelines shown; its result returns to
        // onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(imageUri)
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this)
    }


}
