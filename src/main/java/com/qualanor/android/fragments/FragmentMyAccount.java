/*
 * Shows and edits the signed-in user's account: it loads the profile from the server, fills the
 * form, sends changed fields back, and uploads, replaces or removes the profile photo. Each
 * network call runs in an anonymous subclass of a task class. onPreExecute shows a blocking
 * progress dialog and onPostExecute updates the views and the shared preferences file on the main
 * thread. The loaded user object (wodUser), the pending photo bitmap (bm) and the static camera
 * file name are shared by the form, camera and upload paths. A photo change runs in order: storage
 * permission, choice dialog, optional camera permission, camera or gallery activity,
 * onActivityResult, then imageUploader.
 */
package com.qualanor.android.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.helpshift.Core;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.qualanor.android.R;
import com.qualanor.android.activity.ToggleableRadioButton;
import com.qualanor.android.activity.tasks.WODAddMyAccountTask;
import com.qualanor.android.activity.tasks.WODImageUploaderTask;
import com.qualanor.android.activity.tasks.WODMyAccountTask;
import com.qualanor.android.activity.tasks.WODProfileImageLoadingTask;
import com.qualanor.android.activity.tasks.WODRemoveUserImage;
import com.qualanor.android.model.Response.WODAddMyAccountResponse;
import com.qualanor.android.model.Response.WODGetUserResponse;
import com.qualanor.android.model.WODUser;
import com.qualanor.android.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.springframework.http.HttpStatus;

public class FragmentMyAccount extends Fragment {
    /**
     * Static, so the name set by openCamera is still there when the camera result arrives in
     * onActivityResult request code 0, even in a different instance of this class.
     */
    public static String profileImageFileName;
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    private static final String PREFS_FILE = "WODGlobalPrefs";
    /**
     * Characters Uri.encode leaves as they are when the image URL is encoded. Every other
     * character is percent-encoded. '%' is in the set, so escapes already in the URL are not
     * encoded twice.
     */
    private static final String ALLOWED_URI_CHARS = "@#&=*+-_.,:!?()/~'%";
    /**
     * Permission request codes, matched in onRequestPermissionsResult. They are separate from the
     * activity request codes 0 (camera) and 1 (gallery) used with startActivityForResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 100;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION = 200;
    CircleImageView profileImageview;
    ProgressBar progressBar;
    /**
     * Private preferences file opened in onCreateView. This class reads and writes the keys
     * USERNAME, USERID, EMAILID and IMAGE_URL, and the preferences are also passed to every task.
     */
    SharedPreferences pref;
    /**
     * Bitmap of the photo being uploaded. It is set in onActivityResult before imageUploader runs,
     * and it is shown only after the upload succeeds.
     */
    Bitmap bm;
    private EditText firstNameEditTxt, lastNameEditTxt, phoneNoEditTxt;
    private TextView emailIdEditTxt;
    /**
     * The user as last returned by the server. It is null until getMyAccountDetails succeeds. The
     * submit handler compares the form against it and changes it in place.
     */
    private WODUser wodUser;
    private ToggleableRadioButton radioSexButton;
    private RadioGroup radioSexGroup;
    LinearLayout retryLayout;
    RelativeLayout myAccountLayout;
    TextView genderInfoTxt;
    private View mLayout;
    /**
     * Host activity, cast in onAttach. The framework calls onAttach before onCreateView, so it is
     * set before any other method uses it.
     */
    private FragmentActivity myContext;

    Typeface robotoCondensedRegular;
    Typeface robotoCondensedBold;

    /**
     * Progress text shared by the save, remove-photo and upload tasks.
     */
    private String AUTH_PROGRESS_MSG = "Updating.";

    /**
     * Builds a separate instance with text stored under TEXT_FRAGMENT in its arguments. The
     * instance it is called on is not changed.
     */
    public FragmentMyAccount newInstance(String text) {

        FragmentMyAccount f = new FragmentMyAccount();
        Bundle b = new Bundle();
        b.putString(TEXT_FRAGMENT, text);

        f.setArguments(b);

        return f;
    }

    @Override
    public void onAttach(Context activity) {
        // Throws ClassCastException if the host is not a FragmentActivity.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Opened on every view creation, so the tasks below get the same preferences file after
        // the view is recreated.
        pref = myContext.getSharedPreferences(PREFS_FILE,
                Context.MODE_PRIVATE);

        final View rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
        // Both fonts are loaded from the app assets and applied to the labels, inputs and buttons
        // below.
        robotoCondensedRegular = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Regular.ttf");
        robotoCondensedBold = Typeface.createFromAsset(myContext.getResources().getAssets(), "RobotoCondensed-Bold.ttf");

        radioSexGroup = (RadioGroup) rootView.findViewById(R.id.userGenderRadioGroup);
        genderInfoTxt = (TextView) rootView.findViewById(R.id.genderInfoTxt);
        genderInfoTxt.setTypeface(robotoCondensedBold);
        ToggleableRadioButton maleRadioButton = (ToggleableRadioButton) rootView.findViewById(R.id.maleRadioButton);
        ToggleableRadioButton femaleRadioButton = (ToggleableRadioButton) rootView.findViewById(R.id.femaleRadioButton);
        maleRadioButton.setTypeface(robotoCondensedRegular);
        femaleRadioButton.setTypeface(robotoCondensedRegular);
        progressBar = rootView.findViewById(R.id.progressBar);
        mLayout = rootView.findViewById(R.id.main_layout);

        TextView retryLabelTxt = (TextView) rootView.findViewById(R.id.retryLabelTxt);
        retryLabelTxt.setTypeface(robotoCondensedRegular);
        Button retryButton = (Button) rootView.findViewById(R.id.retryButton);
        retryButton.setTypeface(robotoCondensedBold);
        // Retry fetches the account again. getMyAccountDetails hides the retry panel first, so the
        // panel reappears only if the new attempt fails.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                getMyAccountDetails();
            }
        });


        retryLayout = rootView.findViewById(R.id.retryLayout);
        // Both panels stay hidden until the first fetch result decides which one to show.
        retryLayout.setVisibility(View.GONE);

        myAccountLayout = rootView.findViewById(R.id.myAccountLayout);
        myAccountLayout.setVisibility(View.GONE);


        TextView fNameLabel = (TextView) rootView.findViewById(R.id.firstNameTxt);
        fNameLabel.setTypeface(robotoCondensedBold);
        TextView lNameLabel = (TextView) rootView.findViewById(R.id.lastNameTxt);
        lNameLabel.setTypeface(robotoCondensedBold);
        TextView userGenderLabel = (TextView) rootView.findViewById(R.id.userGenderTxt);
        userGenderLabel.setTypeface(robotoCondensedBold);
        TextView emailLabel = (TextView) rootView.findViewById(R.id.emailIdTxt);
        emailLabel.setTypeface(robotoCondensedBold);
        TextView phoneNoLabel = (TextView) rootView.findViewById(R.id.phoneNoTxt);
        phoneNoLabel.setTypeface(robotoCondensedBold);

        this.firstNameEditTxt = rootView.findViewById(R.id.firstNameEditTxt);
        this.firstNameEditTxt.setTypeface(robotoCondensedRegular);
        this.lastNameEditTxt = rootView.findViewById(R.id.lastNameEditTxt);
        this.lastNameEditTxt.setTypeface(robotoCondensedRegular);
        this.emailIdEditTxt = rootView.findViewById(R.id.emailIdEditTxt);
        this.emailIdEditTxt.setTypeface(robotoCondensedRegular);
        this.phoneNoEditTxt = rootView.findViewById(R.id.phoneNoEditTxt);
        this.phoneNoEditTxt.setTypeface(robotoCondensedRegular);

        Button submitButton = rootView.findViewById(R.id.button_submit);
        submitButton.setTypeface(robotoCondensedBold);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                // The gender string is "M" for the button whose text is "Male" in any case, "F"
                // for any other checked button, and a single space when nothing is checked (id
                // -1). findViewById(-1) gives no button, but the button is only read in the else
                // branch.
                int checkedButtonId = radioSexGroup.getCheckedRadioButtonId();
                radioSexButton = (ToggleableRadioButton) rootView.findViewById(checkedButtonId);
                String gender = " ";
                if (checkedButtonId == -1) {
                    gender = " ";

                } else {
                    if (radioSexButton.getText().toString().equalsIgnoreCase("Male")) {
                        gender = "M";
                    } else {
                        gender = "F";
                    }
                }

                // Nothing to save when no field has changed
                if (getNonNullString(wodUser.getUser().getFirst_name()).equals(firstNameEditTxt.getText().toString())
                        && getNonNullString(wodUser.getUser().getLast_name()).equals(lastNameEditTxt.getText().toString())
                        && getNonNullString(wodUser.getUser().getGender()).equals(gender)
                        && getNonNullString(wodUser.getUser().getPhone_number()).equals(phoneNoEditTxt.getText().toString())
                        ) {
                    return;
                }

                // First name is required. Last name and phone may be empty.
                if (firstNameEditTxt.getText().toString().equalsIgnoreCase("")) {
                    Utils.error("Error", "Please enter first name", getActivity());
                    return;
                }

                // An empty phone number is accepted. Any other value must pass
                // validatePhoneNumber.
                if (!phoneNoEditTxt.getText().toString().isEmpty() && !validatePhoneNumber(phoneNoEditTxt.getText().toString())) {
                    Utils.error("Error", "Please enter valid phone number", getActivity());
                    return;
                }

                hideSoftKeyboard();

                // The model is changed before the request is sent. A failed save sets the values
                // kept here back, so the same edits count as changed and can be sent again.
                final String[] saved = {wodUser.getUser().getFirst_name(), wodUser.getUser().getLast_name(),
                        wodUser.getUser().getPhone_number(), wodUser.getUser().getGender()};
                wodUser.getUser().setFirst_name(firstNameEditTxt.getText().toString());
                wodUser.getUser().setLast_name(lastNameEditTxt.getText().toString());
                wodUser.getUser().setPhone_number(phoneNoEditTxt.getText().toString());
                wodUser.getUser().setGender(gender);

                // Runs after the model has been updated, so the task sends the edited values.
                new WODAddMyAccountTask(pref) {

                    private ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

                    @Override
                    protected void onPreExecute() {
                        // The dialog created with the field is replaced here by one tied to the
                        // activity, and that one is dismissed in onPostExecute.
                        dialog = ProgressDialog.show(getActivity(), "", AUTH_PROGRESS_MSG, true);
                    }

                    @Override
                    protected void onPostExecute(WODAddMyAccountResponse response) {
                        dialog.dismiss();
                        // The header code is compared as the string "200". No reply at all (no
                        // connection) is a failure too.
                        if (response != null && "200".equalsIgnoreCase(response.getHeader().getCode())) {

                            // On success the stored display name is rebuilt from the saved names.
                            // For example, "Ann" and "Lee" give "Ann Lee".
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("USERNAME", wodUser.getUser().getFirst_name()+" "+wodUser.getUser().getLast_name());
                            editor.putString("USERID", wodUser.getUser().getUser_id());
                            editor.putString("EMAILID", wodUser.getUser().getEmail());
                            editor.apply();

                            // Reads back the values just written with apply(). apply updates the
                            // in-memory preferences at once, so these reads see the new name and
                            // email.
                            Core.setNameAndEmail(pref.getString("USERNAME", ""),
                                    pref.getString("EMAILID", ""));

                            Toast.makeText(getActivity(), "Your details updated successfully", Toast.LENGTH_LONG).show();
                        } else {
                            wodUser.getUser().setFirst_name(saved[0]);
                            wodUser.getUser().setLast_name(saved[1]);
                            wodUser.getUser().setPhone_number(saved[2]);
                            wodUser.getUser().setGender(saved[3]);
                            // A 401 status goes to Utils.handleFailure with the preferences. Any
                            // other failure only shows an error dialog.
                            if (this.getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                                Utils.handleFailure(getActivity(), pref);
                            } else {
                                Utils.error("Error", "Failed to update your details, try again later", getActivity());
                            }
                        }

                    }
                }.execute(wodUser);
            }

        });

        profileImageview = rootView.findViewById(R.id.profileImageview);

        // Tapping the photo needs write-storage permission first. The choice dialog opens at once
        // only when that permission is already held. Otherwise it opens from
        // onRequestPermissionsResult.
        profileImageview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(myContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // When the system says a rationale should be shown, an indefinite Snackbar
                    // explains why, and the request is only made after the user taps OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(myContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        Snackbar snackbar = Snackbar
                                .make(mLayout, getResources().getString(R.string.storage_permission), Snackbar.LENGTH_INDEFINITE)
                                .setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // Uses the fragment's requestPermissions, so the result
                                        // comes to this fragment's onRequestPermissionsResult with
                                        // REQUEST_WRITE_STORAGE_PERMISSION.
                                        requestPermissions(
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                REQUEST_WRITE_STORAGE_PERMISSION);
                                    }
                                });
                        snackbar.setActionTextColor(Color.parseColor("#4FB520"));
                        snackbar.show();

                    } else {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE_PERMISSION);
                    }

                } else {
                    showChangeProfileAlert();
                }

            }
        });
        // The first fetch starts as soon as the views are found. Its results are written into the
        // fields assigned above.
        getMyAccountDetails();

        // Makes the root view fill its parent in both directions.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    /**
     * Accepts 10 or 11 digits and nothing else, and rejects a number whose value is zero.
     * "9876543210" passes. "0000000000" matches the pattern but parses to 0 and fails.
     * "98765-43210" fails the pattern. Eleven digits always fit in a long, so parseLong cannot
     * overflow here.
     */
    private boolean validatePhoneNumber(String text) {
        return text.matches("\\d{10,11}") && Long.parseLong(text) != 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fetches the account and chooses one of three states: form shown, retry panel shown, or both
     * hidden while Utils.handleFailure takes over on a 401. It is called from onCreateView and
     * from the retry button.
     */
    @SuppressLint("StaticFieldLeak")
    public void getMyAccountDetails() {
        // Hides both panels before the request, so a second attempt starts from a blank screen.
        retryLayout.setVisibility(View.GONE);
        myAccountLayout.setVisibility(View.GONE);

        new WODMyAccountTask(pref) {

            private ProgressDialog dialog ;

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(getActivity(), "", "Retrieving your details.", true);
            }

            @Override
            protected void onPostExecute(WODGetUserResponse response) {
                dialog.dismiss();
                try {
                    // Success needs a reply and a header code equal to "200". Anything else uses
                    // the status saved by the task.
                    if (response != null && "200".equals(response.getHeader().getCode())) {
                        myAccountLayout.setVisibility(View.VISIBLE);
                        // Keeps the returned object so that later saves compare against it and
                        // change it.
                        wodUser = response.getData();
                        firstNameEditTxt.setText(response.getData().getUser().getFirst_name());
                        lastNameEditTxt.setText(response.getData().getUser().getLast_name());
                        emailIdEditTxt.setText(response.getData().getUser().getEmail());
                        phoneNoEditTxt.setText(response.getData().getUser().getPhone_number());
                        // The photo is loaded only when the server gives an image URL. The
                        // preference writes below happen only in this case too.
                        if (response.getData().getUser().getImage_url() != null) {
                            try {
                                progressBar.setVisibility(View.VISIBLE);
                                // Encodes the URL before parsing it. For example, the path part
                                // "my photo.png" becomes "my%20photo.png", while ':' and '/' stay
                                // as they are because they are in ALLOWED_URI_CHARS.
                                Uri imageUri = Uri.parse(Uri.encode(response.getData().getUser().getImage_url(), ALLOWED_URI_CHARS));
                                // Picasso shows the default profile drawable while loading and on
                                // failure, and crops the image to 300 by 300. Both callbacks hide
                                // the progress bar shown just above.
                                Picasso.with(myContext.getApplicationContext())
                                        .load(imageUri)
                                        .error(R.drawable.profile)
                                        .resize(300, 300)
                                        .centerCrop()
                                        .placeholder(R.drawable.profile)
                                        .into(profileImageview, new ImageLoadedCallback(progressBar) {
                                            @Override
                                            public void onSuccess() {
                                                if (progressBar != null) {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            }
                                            @Override
                                            public void onError() {
                                                if (progressBar != null) {
                                                    progressBar.setVisibility(View.GONE);
                                                }
                                            }
                                        });

                                // Stores the image URL and the display name. Any exception from
                                // the encoding or loading above skips these writes, because the
                                // empty catch covers this whole block, but the form is still
                                // shown.
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("IMAGE_URL", response.getData().getUser().getImage_url());
                                editor.putString("USERNAME", response.getData().getUser().getFirst_name() + " "
                                        + response.getData().getUser().getLast_name());
                                editor.apply();

                            } catch (Exception e) {
                            }
                        }
                        // Sets the radio group from the stored gender, ignoring case. Any value
                        // other than M or F clears the group.
                        if ("M".equalsIgnoreCase(response.getData().getUser().getGender())) {
                            radioSexGroup.check(R.id.maleRadioButton);
                        } else if ("F".equalsIgnoreCase(response.getData().getUser().getGender())) {
                            radioSexGroup.check(R.id.femaleRadioButton);
                        } else {
                            radioSexGroup.clearCheck();
                        }
                    } else {
                        // A 401 hides both panels and hands over to Utils.handleFailure. Any other
                        // failure shows the retry panel.
                        if (this.getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                            myAccountLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.GONE);
                            Utils.handleFailure(getActivity(), pref);
                        } else {
                            myAccountLayout.setVisibility(View.GONE);
                            retryLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    // Any exception thrown while filling the form, such as a reply without data,
                    // is handled like a failed request, using the same status check.
                    e.printStackTrace();
                    if (this.getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        myAccountLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.GONE);
                        Utils.handleFailure(getActivity(), pref);
                    } else {

                        myAccountLayout.setVisibility(View.GONE);
                        retryLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute("");
    }

    @Override
    @SuppressLint("StaticFieldLeak")
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 0 is the camera started by openCamera, and 1 is the gallery picker started
        // from the choice dialog. A result other than RESULT_OK is ignored.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote into the cache file named profileImageFileName. The task gets that
                    // name and returns the file, or null, which is reported as a capture error.
                    new WODProfileImageLoadingTask() {
                        private ProgressDialog dialog;
                        @Override
                        protected void onPreExecute()
                        {
                            dialog = ProgressDialog.show(getActivity(), "", "Loading image.", true);
                        }
                        @Override
                        protected void onPostExecute(File file){
                            dialog.dismiss();
                            try {
                                if(file!=null) {
                                    // The bitmap is decoded before the upload so that
                                    // imageUploader can show it when the upload succeeds.
                                    bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    imageUploader(file.getAbsolutePath());
                                } else {
                                    Toast.makeText(getActivity(), "Error while capturing image.", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(), "Error while capturing image.", Toast.LENGTH_LONG).show();
                            }

                        }
                    }.execute(profileImageFileName);

                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {

                    // The picked image arrives as a content URI. getPath turns it into the file
                    // path the uploader needs.
                    Uri selectedImage = intent.getData();
                    String imagePath = getPath(selectedImage);

                    try {
                        // Decodes a preview about twice the view's size. If this throws
                        // IOException, bm keeps its earlier value and the upload still runs.
                        bm = Utils.getBitmapFromUri(selectedImage, myContext, profileImageview.getWidth() * 2, profileImageview.getHeight() * 2);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    imageUploader(imagePath);
                }
                break;
        }

    }
    /**
     * Resolves a content URI to a file path from the first row's MediaStore DATA column, or null
     * when the provider gives no cursor, no row or no such column.
     */
    public String getPath(Uri uri) {
        // Asks only for the DATA column of the matching row.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = myContext.getContentResolver().query(uri, projection, null, null, null);
        String imagePath = null;
        if (cursor != null) {
            int column = cursor.getColumnIndex(projection[0]);
            // Reads only the first row. The cursor is closed whether or not a row was found.
            if (column >= 0 && cursor.moveToFirst())
                imagePath = cursor.getString(column);
            cursor.close();
        }
        return imagePath;

    }
    private void showChangeProfileAlert() {

        // The item order in the profileImageItems array must match the cases below: 0 take photo,
        // 1 choose from gallery, 2 remove photo.
        String[] profileImageItems = getResources()
                .getStringArray(R.array.profileImageItems);
        // autoDismiss is off, so the list stays open after a tap. Each branch that leaves it, and
        // the Cancel button, dismisses it directly.
        new MaterialDialog.Builder(myContext)
                .title("Profile Photo")
                .items(profileImageItems)
                .itemsCallback(new MaterialDialog.ListCallback() {

                    @Override
                    public void onSelection(MaterialDialog dialog, View view,
                                            int which, CharSequence text) {
                        switch (which) {
                            case 0:// Taking a photo
                                // The camera needs its own permission on top of the storage
                                // permission already checked before this dialog opened. The
                                // rationale, request and grant paths work like the storage ones,
                                // with REQUEST_CAMERA_PERMISSION.
                                if (ContextCompat.checkSelfPermission(myContext,
                                        Manifest.permission.CAMERA)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(myContext,
                                            Manifest.permission.CAMERA)) {
                                        // Closes the list so the Snackbar with the rationale can
                                        // be seen.
                                        dialog.dismiss();
                                        Snackbar snackbar = Snackbar
                                                .make(
                                                        mLayout,
                                                        getResources()
                                                                .getString(
                                                                        R.string.camera_permission),
                                                        Snackbar.LENGTH_INDEFINITE)
                                                .setAction(
                                                        "OK",
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    View view) {

                                                                requestPermissions(
                                                                        new String[]{Manifest.permission.CAMERA},
                                                                        REQUEST_CAMERA_PERMISSION);
                                                            }
                                                        });
                                        snackbar.setActionTextColor(Color
                                                .parseColor("#4FB520"));
                                        snackbar.show();

                                    } else {
                                        requestPermissions(
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_CAMERA_PERMISSION);
                                    }

                                } else {
                                    // The permission is already held, so the list closes and the
                                    // camera starts at once.
                                    dialog.dismiss();
                                    openCamera();
                                }

                                break;
                            case 1:
                                dialog.dismiss();
                                // Opens the gallery for images through a chooser. The result
                                // returns with request code 1.
                                Intent intent = new Intent(
                                        Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                startActivityForResult(Intent.createChooser(intent, "Open with"), 1);
                                break;
                            case 2: // Remove Photo
                                dialog.dismiss();
                                // Removes the photo on the server without asking for confirmation.
                                removeUserImage();
                                break;
                            default:
                                break;
                        }
                    }
                }).positiveText("Cancel")
                .canceledOnTouchOutside(false)
                .autoDismiss(false)
                .positiveColor(Color.parseColor("#027AFF"))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void openCamera() {
        PackageManager packageManager = myContext.getPackageManager();
        // Devices without a camera get a Toast and no intent is sent.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // A new random file name for each capture. It is kept until the camera's result comes
            // back, even if the view is built again meanwhile.
            profileImageFileName = getImageFileName();
            // The capture target is a file in the app cache directory. It is shared with the
            // camera app through the FileProvider authority formed from the package name plus
            // ".provider".
            File f = new File(Utils.getCacheDirectory(getActivity()), profileImageFileName);
            Uri photoURI = FileProvider.getUriForFile(myContext, myContext.getApplicationContext().getPackageName() + ".provider", f);
            // Creates the empty file before the capture. An IOException here is only printed, and
            // the intent is still sent.
            if (!f.exists())
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // The camera writes to the EXTRA_OUTPUT URI, so the result intent carries no image.
            // Case 0 of onActivityResult reads the file by its saved name.
            startActivityForResult(cameraIntent, 0);
        } else {
            Toast.makeText(myContext.getBaseContext(), "Camera is not available.", Toast.LENGTH_LONG).show();
        }
    }

    private String getImageFileName() {
        // A random UUID with ".png" appended gives each capture its own file name in the cache
        // directory.
        return UUID.randomUUID().toString() + ".png";
    }

    @SuppressLint("StaticFieldLeak")
    protected void removeUserImage() {
        // Removes the photo on the server. The result is true when it succeeded.
        new WODRemoveUserImage(pref) {
            private ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(getActivity(), "", AUTH_PROGRESS_MSG, true);
            }

            @Override
            protected void onPostExecute(Boolean removed) {
                dialog.dismiss();
                if (removed) {
                    // On success the view falls back to the default drawable, and IMAGE_URL is
                    // removed so the stored preferences no longer point to the old photo.
                    profileImageview.setImageResource(R.drawable.profile);
                    Toast.makeText(getActivity(), "Profile image removed successfully", Toast.LENGTH_LONG).show();

                    SharedPreferences.Editor editor = pref.edit();
                    editor.remove("IMAGE_URL");
                    editor.apply();

                } else {
                    // Failure is handled like the other tasks: 401 goes to Utils.handleFailure,
                    // and any other failure shows an error dialog.
                    if (this.getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(getActivity(), pref);
                    } else {
                        Utils.error("Error", "Failed to remove profile image", getActivity());
                    }
                }

            }
        }.execute("");

    }

    @SuppressLint("StaticFieldLeak")
    protected void imageUploader(String imagePath) {
        // Uploads the file at imagePath. Callers must set bm first, because the view shows bm, not
        // the file, after a successful upload.
        new WODImageUploaderTask(pref, getActivity()) {
            private ProgressDialog dialog = new ProgressDialog(myContext.getBaseContext());

            @Override
            protected void onPreExecute() {
                dialog = ProgressDialog.show(getActivity(), "", AUTH_PROGRESS_MSG, true);
            }

            @Override
            protected void onPostExecute(Boolean uploaded) {
                dialog.dismiss();
                if (uploaded) {
                    // Updates the view from the already decoded bitmap. The image URL in the
                    // preferences is not changed here.
                    profileImageview.setImageBitmap(bm);
                    Toast.makeText(getActivity(), "Profile image updated successfully", Toast.LENGTH_LONG).show();
                } else {
                    // A 401 goes to Utils.handleFailure. Any other failure shows an error and
                    // leaves the current photo in place.
                    if (this.getHttpStatus() == HttpStatus.UNAUTHORIZED) {
                        Utils.handleFailure(getActivity(), pref);
                    } else {
                        Utils.error("Error", "Failed to update profile image", getActivity());
                    }
                }
            }
        }.execute(imagePath);

    }

    public void hideSoftKeyboard() {
        // Does nothing when no view has focus. The focused view's window token is what
        // hideSoftInputFromWindow needs.
        if (myContext.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) myContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(myContext.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Checks only the first result, because each request asks for one permission. A grant
            // opens the camera directly, because this request started from the choice dialog. A
            // denial or an empty result (a cancelled request) does nothing.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else if (requestCode == REQUEST_WRITE_STORAGE_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Once storage is granted, the flow goes on to the choice dialog, as the click
                // handler does when the permission is already held.
                showChangeProfileAlert();
            }
        } else {
            // Any other request code goes to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    /**
     * Maps null to "", so that server fields never set count as equal to an empty input box in the
     * unchanged check.
     */
    private String getNonNullString(String text) {
        return text== null ? "" : text;
    }

    /**
     * Picasso callback that holds a progress bar and does nothing on success or error. The loader
     * in getMyAccountDetails subclasses it and overrides both methods to hide that bar.
     */
    private class ImageLoadedCallback implements Callback {
         ProgressBar progressBar;

        ImageLoadedCallback(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {

        }
    }
}
