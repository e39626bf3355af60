/*
 * Hosts a tabbed registration screen with one RegisterPlaceholderFragment page per form. A
 * RegisterRequestManager, kept across configuration changes, loads the forms and sends the
 * registration. The manager reports back through the RequestHandlerListener callbacks:
 * updateFormList creates the pages, prepareFormView fills one page with its fields, and
 * inProgress, showError and successRegistration drive the progress bar, errors and the final
 * dialog. Choosing the register menu item runs a required-field check that marks failing tabs with
 * an error icon before asking the manager to register. Image fields go through a pick, permission
 * and crop sequence, and the result is written back into the EditorViewHolder that asked for it.
 */
package com.teldelor.demo.activities.register;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.teldelor.demo.R;
import com.teldelor.demo.fragments.register.EditorViewHolder;
import com.teldelor.demo.fragments.register.RegisterPlaceholderFragment;
import com.teldelor.demo.fragments.register.RegistrationFragment;
import com.teldelor.demo.fragments.register.VisitorInfoRegisterFragment;
import com.teldelor.demo.models.register.forms.Form;
import com.teldelor.demo.models.register.forms.FormField;
import com.teldelor.demo.models.register.forms.FormFieldWrap;
import com.teldelor.demo.models.register.forms.Grid;
import com.teldelor.demo.models.register.forms.GridRow;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity implements RegisterPlaceholderFragment.OnCropImageListener, RegisterRequestManager.RequestHandlerListener {
    private static final String TAG = "RegisterActivity";

    View progressView;

    private String croppedFileName;
    private String imageUri;

    /**
     * Holds the forms in page order. getCount and getPageTitle read it, so it must be updated
     * before notifyDataSetChanged.
     */
    private List<Form> mFormList = new ArrayList<>();
    /**
     * Holds the page fragments, indexed like mFormList. updateFormList fills it, and
     * prepareFormView and the required-field check read it.
     */
    private List<RegisterPlaceholderFragment> fragmentList = new ArrayList<>();
    /**
     * Holds the page indices that failed the last required-field check. getPageTitle draws an
     * error icon for each index set to true.
     */
    private Map<Integer, Boolean> wrongPages = new HashMap<>();
    private VisitorInfoRegisterFragment visitorInfoFragment;
    private RegistrationFragment contactsFragment;

    private EditorViewHolder mViewHolder;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private TabLayout mTabLayout;

    /**
     * Created once and then retained across configuration changes, so form loading and
     * registration keep running through a rotation.
     */
    private RegisterRequestManager reqestHandler;

    ViewPager mViewPager;

    //crop image request handle
    private Uri mCropImageUri;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(com.teldelor.successk.app1.R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each form.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);


        mTabLayout = findViewById(R.id.tabs);
        if (mTabLayout != null)
            mTabLayout.setupWithViewPager(mViewPager);

        progressView = findViewById(R.id.progress_bar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Reuses the manager from before a configuration change, if there is one. link then
        // replays the form list and any pending state to this instance.
        reqestHandler = (RegisterRequestManager) getLastCustomNonConfigurationInstance();
        if (reqestHandler == null){
            reqestHandler = new RegisterRequestManager();
        }
        reqestHandler.link(this);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Detached here so that callbacks arriving while the activity is recreated only update the
        // manager's state. link replays that state later.
        reqestHandler.unLink();

        return reqestHandler;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registration, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.register_menu_item);
        // Re-evaluated whenever the menu is invalidated. prepareFormView does that as each form's
        // fields arrive, so the item stays disabled until no field request is outstanding.
        item.setEnabled(reqestHandler.enableRegister());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.register_menu_item:
                checkRequriedFields();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Checks every form for empty required or system fields, including fields nested in grids.
     * Each failing form passes its wrong fields to its fragment and is marked in wrongPages, and
     * page keeps the first failing index. For example, forms A (ok), B (one empty field) and C
     * (two empty fields) give page 1, wrongPages {1, 2} and a jump to B. The manager starts
     * registering only when nothing is empty.
     */
    public void checkRequriedFields() {

        // Cleared first so that a tab fixed since the last check loses its error icon.
        wrongPages.clear();
        int page = -1;
        boolean noEmpty = true;
        for (int index = 0; index < mFormList.size(); index++){
            Form form = mFormList.get(index);
            List<FormField> wrongFields = new ArrayList<>();

            List<FormField> fields = form.getFields();
            for (FormField f : fields){
                checkRequiredFields(f, wrongFields);
            }

            noEmpty &= wrongFields.size() == 0;

            if (wrongFields.size() > 0){
                if (page == -1) page = index;
                fragmentList.get(index).updateWrongFields(wrongFields);
                wrongPages.put(index, true);
            }
        }

        if (noEmpty){
            reqestHandler.prepareRegisterRequest();
        }else{
            showError(getResources().getString(R.string.register_check_info_error));
            mViewPager.setCurrentItem(page);
        }

        // Re-attaching the tabs rebuilds their titles, so getPageTitle picks up the new
        // wrongPages.
        if (mTabLayout != null)
            mTabLayout.setupWithViewPager(mViewPager);
    }



    /**
     * Recurses through grid rows. Text, textarea and date fields count as wrong when they are
     * required or system and their value is null or empty; other field types are never reported.
     */
    void checkRequiredFields(FormField f, List<FormField> wrongFields){
        switch (f.getType()){
            case GridBlock:
                Grid fg = (Grid) f;
                for (GridRow row : fg.getRows()){
                    for (FormField field : row.getFields()){
                        checkRequiredFields(field, wrongFields);
                    }
                }
                break;

            case Text:
            case Texarea:
            case Date:
                FormFieldWrap ff = (FormFieldWrap) f;
                if (ff.getRequired() || ff.getSystem()){

                    if(TextUtils.isEmpty(f.getValue())){
                        wrongFields.add(f);
                    }
                }
                break;

            default:
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // cropImage asked for the camera permission; once it is granted, the picker opens.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        } else {
            // PICK_IMAGE_PERMISSIONS_REQUEST_CODE is the storage-permission request sent from
            // onActivityResult. mCropImageUri
            // holds the image picked before that request.
            if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
                if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(mCropImageUri);
                } else {
                    Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Crops to a fixed 1:1 square with guidelines shown. The result arrives in onActivityResult
     * with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setAspectRatio(1, 1)
                .setFixAspectRatio(true)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }

    @Override
    public void cropImage(EditorViewHolder holder) {
        // Stored on the retained manager so the crop result can still reach this holder if the
        // activity is recreated in the meantime.
        reqestHandler.viewHolder = holder;

        // On API 23 and later the camera permission is requested first, and the picker then opens
        // from onRequestPermissionsResult.
        if (CropImage.isExplicitCameraPermissionRequired(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //request permissions
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            CropImage.startPickImageActivity(this);
        }
    }

    @Override
    public void updateFormList(List<Form> list) {
        mFormList.clear();
        mFormList.addAll(list);
        // Instantiating every position between startUpdate and finishUpdate makes the adapter
        // create one fragment per form up front, or reuse one the FragmentManager already holds.
        // This way fragmentList index i matches mFormList index i before any page is shown.
        mSectionsPagerAdapter.startUpdate(mViewPager);
        for (int i = 0; i < list.size() ; i++) {
            fragmentList.add( (RegisterPlaceholderFragment) mSectionsPagerAdapter.instantiateItem(mViewPager, i));
        }
        mSectionsPagerAdapter.finishUpdate(mViewPager);
        mSectionsPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void inProgress(boolean state) {

        // The manager turns this on while the form list loads or a registration request runs.
        progressView.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    @Override
    public void successRegistration() {
        // Confirms success; pressing OK closes the registration screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.register_success, null);

        builder.setView(view);
        builder.setTitle(R.string.register_success);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void prepareFormView(Form form) {

        // Refreshes the register menu item, whose enabled state depends on the outstanding field
        // requests.
        invalidateOptionsMenu();

        int index = mFormList.indexOf(form);

        // A form that is not in the list, or that has no fragment created yet, is ignored.
        if (index < 0) return;

        if (index >= fragmentList.size()) return;

        RegisterPlaceholderFragment rpf = fragmentList.get(index);
        if (rpf != null) {
            List<FormField> fields = form.getFields();
            // A null field list is shown as an empty page.
            rpf.updateFields(fields == null ? new ArrayList<FormField>() : fields);
        }
    }

    @Override
    public void showError(String message) {
        // Errors appear as a red Snackbar over the content view. The int overload below takes a
        // string resource id instead.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(Color.RED);

        snackbar.show();
    }

    @Override
    public void showError(int message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        view.setBackgroundColor(Color.RED);

        snackbar.show();
    }


    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Two stages arrive here: the picker result, which leads to cropping, and then the crop
        // result itself.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            boolean requirePermissions = false;
            // When read permission is needed, cropping resumes from onRequestPermissionsResult
            // with PICK_IMAGE_PERMISSIONS_REQUEST_CODE instead of here.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {

                // request permissions and handle the result in onRequestPermissionsResult()
                requirePermissions = true;
                mCropImageUri = imageUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            }

            if (!requirePermissions) {
                startCropImageActivity(imageUri);
            }
        }


        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                croppedFileName = resultUri.getPath();

                // The requesting holder receives the cropped image and is then cleared, so a later
                // crop must start again from cropImage.
                if (reqestHandler.viewHolder != null) {
                    reqestHandler.viewHolder.setImageUri(resultUri);
                }

                reqestHandler.viewHolder = null;

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // On a crop error, the exception message is shown in a toast when there is one.
                if (result != null) {
                    Exception error = result.getError();
                    if (error != null) {
                        Toast.makeText(this, "Cropping failed: " + error.getMessage(), Toast.LENGTH_LONG).show();

                    }
                }
            }
        }
    }

    /**
     * Pager adapter with one page per registration form.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Always returns a new, empty page. Its fields are supplied later through
            // updateFields.
            return new RegisterPlaceholderFragment();
        }

        @Override
        public int getCount() {
            // The page count follows mFormList, so the pager stays empty until the form list
            // arrives.
            return mFormList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            CharSequence title = mFormList.get(position).getName();
            Boolean isWrong = wrongPages.get(position);

            if (isWrong !=null && isWrong){

                Drawable d = ContextCompat.getDrawable(RegisterActivity.this, android.R.drawable.stat_notify_error);
                Paint mPaintText = new Paint();
                // The icon height is the text ascent of a 14sp paint, so the icon matches the size
                // of the title letters.
                mPaintText.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
                int iconSize = -mPaintText.getFontMetricsInt().ascent;
                d.setBounds(0, 0, iconSize, iconSize);
                // Two spaces are appended and the icon replaces the second one. For "Contacts" (8
                // characters) the text is 10 characters long and the span covers 9 to 10.
                SpannableString sp = new SpannableString(title + "  ");
                // If setting the span fails, the error is logged and the plain title is used.
                try {
                    sp.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), title.length() + 1, title.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    title = sp;
                }catch (Exception ex){
                    Log.e(TAG, "tab title", ex);
                }
            }

            return title;
        }
    }

}
