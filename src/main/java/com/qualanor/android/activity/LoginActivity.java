/*
 * Signs a user in on the login screen by email and password, by Facebook, or by fingerprint, and
 * also offers a password-reset dialog. Each route fills a request object and runs an AsyncTask
 * subclass. On a "200" header code, onPostExecute reads USERID, USERNAME and EMAILID from pref,
 * passes them to Core, starts the next activity and finishes this one. A Facebook login first
 * tries a social login, and a "401" reply falls through to social registration, which asks for an
 * email when the profile has none. Fingerprint login appears only after a password login has
 * stored a fingerprint email; it then prepares a keystore key and cipher, and
 * onAuthenticatedSuccess sends a login request for that stored email.
 */
package com.qualanor.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.helpshift.Core;
import com.qualanor.android.R;
import com.qualanor.android.WODApplication;
import com.qualanor.android.activity.tasks.WODAuthenticationTask;
import com.qualanor.android.activity.tasks.WODForgotPasswordTask;
import com.qualanor.android.activity.tasks.WODSocialLoginTask;
import com.qualanor.android.activity.tasks.WODUserRegistrationTask;
import com.qualanor.android.model.Request.WODForgotPasswordRequest;
import com.qualanor.android.model.Request.WODLoginRequest;
import com.qualanor.android.model.Request.WODRegistrationRequest;
import com.qualanor.android.model.Request.WODSocialLoginRequest;
import com.qualanor.android.model.Response.WODForgotPasswordResponse;
import com.qualanor.android.model.Response.WODLoginResponse;
import com.qualanor.android.model.WODRegistration;
import com.qualanor.android.model.WODUserDetails;
import com.qualanor.android.utils.ConnectionUtils;
import com.qualanor.android.utils.FingerprintAuthenticationDialogFragment;
import com.qualanor.android.utils.Utils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

	/**
	 * Text of the progress dialog shown while every login or registration task runs.
	 */
	private String AUTH_PROGRESS_MSG = "Authenticating.";
	/**
	 * U003 is the generic message for password-login failures and for exceptions in the social
	 * flows; U004 serves the same role for password reset.
	 */
	private String U003 = "Failed to authenticate";
	private String U004 = "Failed to reset password";
	/**
	 * Facebook profile data collected in the Graph callback and handed to SocialLogin, then onward
	 * to registration if needed.
	 */
	WODUserDetails wodUserDetails;
	private CheckBox rememberMeCheckBox;
	private static final String NO_CONNECTIVITY_MSG = "Please check your WiFi / Mobile Data connection. You are offline";
	private static final String PREFS_FILE = "WODGlobalPrefs";
    /**
     * The "WODGlobalPrefs" store, passed to every task; after success the code reads USERID,
     * USERNAME, EMAILID, FIRSTLAUNCH from it, while remember-me and the fingerprint email are kept
     * through WODApplication.getSharedPreferences().
     */
    SharedPreferences pref;
	/**
	 * Assigned each time the reset dialog is built; that dialog's button callbacks and text
	 * watcher read it.
	 */
	EditText emailEdt;	
	private String emailID;
	private EditText userIdEdtTxt,passwordEdtTxt;
	Typeface robotoCondensedBold,robotoCondensedRegular;
	private Button loginBtn,loginWithFingerprintBtn;
	CallbackManager callbackManager;
	LoginButton loginButton;
	private CheckBox enableFingerprintCheckBox;
	private static final String DIALOG_FRAGMENT_TAG = "myFragment";
	/**
	 * Keystore alias shared by createKey and initCipher; both must use the same name for the
	 * cipher to find the generated key.
	 */
	static final String DEFAULT_KEY_NAME = "default_key";
	/**
	 * Default preferences, read only for the use-fingerprint flag when the fingerprint dialog
	 * opens.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * mKeyGenerator and mKeyStore stay null until checkForFingerprint takes its stored-email
	 * branch; createKey and initCipher depend on that having happened.
	 */
	private KeyGenerator mKeyGenerator;
	private KeyStore mKeyStore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before the layout containing the LoginButton is inflated, since
		// that widget needs an initialized SDK.
		FacebookSdk.sdkInitialize(getApplicationContext());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_login);
		loginButton = (LoginButton) findViewById(R.id.fbLoginBtn);
		loginButton.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday")); 
		
		// Results of the Facebook login arrive through onActivityResult, which forwards them here
		// so the callback below runs.
		callbackManager = CallbackManager.Factory.create();

		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			// Shared between onSuccess, which shows it, and the Graph callback, which dismisses
			// it.
			ProgressDialog dialog;
			@Override
			public void onSuccess(final LoginResult loginResult) {
				// first_name, last_name and the picture URL use getString, so if any is missing an
				// exception is printed and SocialLogin is skipped. Email and gender use optString
				// and become "" when absent, which SocialAuthentication later treats as no email.
				GraphRequest request = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								dialog.dismiss();
								if (object != null) {
									try {
										wodUserDetails = new WODUserDetails();
										wodUserDetails.setSocial_user_id(loginResult.getAccessToken().getUserId());
										wodUserDetails.setFirst_name(object.getString("first_name"));
										wodUserDetails.setLast_name(object.getString("last_name"));
										wodUserDetails.setEmail(object.optString("email"));
										wodUserDetails.setGender(object.optString("gender"));
										wodUserDetails.setImage_url(object.getJSONObject("picture").getJSONObject("data").getString("url"));
										SocialLogin(wodUserDetails);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}});

				Bundle parameters = new Bundle();
				parameters.putString("fields","id,first_name,last_name,email,gender,picture.type(large)");
				request.setParameters(parameters);
				request.executeAsync();
				dialog = ProgressDialog.show(LoginActivity.this,"",AUTH_PROGRESS_MSG, true);
			}
			// Cancel and error are ignored: no progress dialog is open yet, so nothing needs
			// closing.
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
			}
		});
		pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		userIdEdtTxt = (EditText) findViewById(R.id.txt_username);
		passwordEdtTxt = (EditText)findViewById(R.id.txt_password);
		TextView forgotPasswordTxt = (TextView)findViewById(R.id.forgotPasswordTxt);
		TextView orTxt = (TextView)findViewById(R.id.orTxt);
		loginBtn = (Button)findViewById(R.id.loginBtn);
		rememberMeCheckBox = (CheckBox)findViewById(R.id.rememberMeCheckBox);
		enableFingerprintCheckBox = (CheckBox)findViewById(R.id.enableFingerprintCheckBox);
		loginWithFingerprintBtn = (Button)findViewById(R.id.loginWithFingerprintBtn);
		Button signUpBtn = (Button)findViewById(R.id.signUpBtn);
		
		//Setting CustomFonts to all the widgets.
		robotoCondensedRegular=Typeface.createFromAsset(getResources().getAssets(),"RobotoCondensed-Regular.ttf");
	    robotoCondensedBold=Typeface.createFromAsset(getResources().getAssets(), "RobotoCondensed-Bold.ttf");
	    userIdEdtTxt.setTypeface(robotoCondensedRegular);
	    passwordEdtTxt.setTypeface(robotoCondensedRegular);
	    loginBtn.setTypeface(robotoCondensedBold);
	    signUpBtn.setTypeface(robotoCondensedBold);
	    forgotPasswordTxt.setTypeface(robotoCondensedBold);
	    orTxt.setTypeface(robotoCondensedRegular);
	    rememberMeCheckBox.setTypeface(robotoCondensedRegular);
	    enableFingerprintCheckBox.setTypeface(robotoCondensedRegular);
		
	    // With remember-me saved, the last EMAILID is prefilled and focus jumps to the password
	    // field.
	    if (WODApplication.getSharedPreferences().getBoolean(getResources().getString(R.string.isRemember), false)){
	    	rememberMeCheckBox.setChecked(true);
	    	userIdEdtTxt.setText(WODApplication.getSharedPreferences().getString("EMAILID", ""));
	    	passwordEdtTxt.requestFocus();
	    }
	    
	    // A non-empty stored fingerprint email means an earlier successful login had fingerprint
	    // enabled, so the box starts checked.
	    if(!WODApplication.getSharedPreferences().getString(getResources().getString(R.string.fingerprintEmail),"").equalsIgnoreCase("")){
	    	enableFingerprintCheckBox.setChecked(true);
	    }
	    
		//set Underline of forgotPasswordTxt
		SpannableString content = new SpannableString("Forgot Password?");
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		forgotPasswordTxt.setText(content);
		forgotPasswordTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showForgotPasswordAlert();
			}
		});
		
		passwordEdtTxt
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
												  KeyEvent event) {
						// Pressing Done on the keyboard acts like tapping the login button;
						// returning false still lets the default editor action run.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							loginBtn.performClick();
						}
						return false;
					}
				});
		
		// Both fingerprint controls start hidden; checkForFingerprint decides on API 23+, where
		// the fingerprint and keystore APIs used here exist.
		loginWithFingerprintBtn.setVisibility(View.GONE);
		enableFingerprintCheckBox.setVisibility(View.GONE);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			checkForFingerprint();
		}else{
			loginWithFingerprintBtn.setVisibility(View.GONE);
			enableFingerprintCheckBox.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Finishing after starting SignupActivity removes this screen from the back stack.
	 */
	public void onSignUpButton(View v){
		startActivity(new Intent(LoginActivity.this,SignupActivity.class));
		finish();
	}
	
	public boolean validateInput(String email, String password) {
	    if (!email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
	    	Utils.error("Error",
					"Please enter valid credentials",LoginActivity.this);
	    	return false;
	    }
	    if(password.length()==0){
	    	Utils.error("Error",
					"Please enter valid credentials",LoginActivity.this);
			return false;
	    }
	    return true;
	}
	
	@SuppressLint("StaticFieldLeak")
	public void SocialLogin(WODUserDetails wodUserDetails){
		WODSocialLoginRequest obj=new WODSocialLoginRequest();
		obj.setSocial_id(wodUserDetails.getSocial_user_id());
		obj.setDevice_id(ConnectionUtils.getUniqueID(LoginActivity.this));
		obj.setImage_url(wodUserDetails.getImage_url());
		WODSocialLoginTask task = new WODSocialLoginTask(pref){
			ProgressDialog dialog=new ProgressDialog(LoginActivity.this);
			// Every branch of onPostExecute dismisses the dialog shown here, so none leaves it on
			// screen.
			protected void onPreExecute() {
				dialog = ProgressDialog.show(LoginActivity.this,"",AUTH_PROGRESS_MSG, true);
			};
			@Override
			protected void onPostExecute(WODLoginResponse response) {
				try {
					if(response.getHeader().getCode().equalsIgnoreCase("200")){
						dialog.dismiss();
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("isFromSocialLogin", true);
						editor.apply();
						Core.login(pref.getString("USERID",""),pref.getString("USERNAME",""), pref.getString("EMAILID",""));
						Core.setNameAndEmail(pref.getString("USERNAME",""),pref.getString("EMAILID",""));
						// FIRSTLAUNCH true sends the user to the tutorial with isFromAboutUsScreen
						// false; otherwise straight to MainActivity.
						if(pref.getBoolean("FIRSTLAUNCH",false)){
							Intent intent=new Intent(LoginActivity.this,GetStartedTutorialActivity.class);
							intent.putExtra("isFromAboutUsScreen",false);
							startActivity(intent);
						}else {
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
						}
						finish();
					}else if(response.getHeader().getCode().equalsIgnoreCase("401")){
						dialog.dismiss();
						SocialAuthentication(wodUserDetails);
					}else{
						dialog.dismiss();
						Utils.error("Error",response.getHeader().getMessage(),LoginActivity.this);
					}
				} catch(Exception e) {
					dialog.dismiss();
					Utils.error("Error",U003,LoginActivity.this);
				}
			}
		};task.execute(obj);
	}
	
	/**
	 * Registers at once when the profile supplied an email; a null or empty one first opens the
	 * add-email dialog.
	 */
	public void SocialAuthentication(WODUserDetails wodUserDetails){
		if(wodUserDetails.getEmail()!=null && !wodUserDetails.getEmail().equalsIgnoreCase("")){
			socialRegistration(wodUserDetails,wodUserDetails.getEmail());
		}else{
			showAddEmailIdAlert(wodUserDetails);
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private void socialRegistration(WODUserDetails wodUserDetails, String email) {
		WODRegistrationRequest obj=new WODRegistrationRequest();
		WODRegistration user=new WODRegistration();
		user.setFirst_name(wodUserDetails.getFirst_name());
		user.setEmail(email);
		user.setLast_name(wodUserDetails.getLast_name());
		user.setPhone_number("");
		user.setSocial_id(wodUserDetails.getSocial_user_id());
		user.setType("facebook");
		user.setRegistrationType("social_register");
		user.setImage_url(wodUserDetails.getImage_url());
		if(wodUserDetails.getGender().equalsIgnoreCase("male")){
			user.setGender("M");
		}else if(wodUserDetails.getGender().equalsIgnoreCase("female")){
			user.setGender("F");
		}else{
			user.setGender(" ");
		}
		user.setDevice_id(ConnectionUtils.getUniqueID(LoginActivity.this));
		obj.setUser(user);
		WODUserRegistrationTask task=new WODUserRegistrationTask(pref) {
			ProgressDialog dialog=new ProgressDialog(LoginActivity.this);
			protected void onPreExecute() {
				dialog = ProgressDialog.show(LoginActivity.this,"",AUTH_PROGRESS_MSG, true);
			};
			protected void onPostExecute(WODLoginResponse response) {
				try {
					// Success always opens the tutorial, unlike SocialLogin, which checks
					// FIRSTLAUNCH. Failure shows the server message and logs out of Facebook, so a
					// later attempt starts from a fresh Facebook login.
					if("200".equalsIgnoreCase(response.getHeader().getCode())){
						dialog.dismiss();
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("isFromSocialLogin", true);
						editor.apply();
						Core.login(pref.getString("USERID",""),pref.getString("USERNAME",""), pref.getString("EMAILID",""));
						Core.setNameAndEmail(pref.getString("USERNAME",""),pref.getString("EMAILID",""));
						Intent intent=new Intent(LoginActivity.this,GetStartedTutorialActivity.class);
						intent.putExtra("isFromAboutUsScreen",false);
						startActivity(intent);
						finish();
					}else{
						dialog.dismiss();
						Utils.error("Error",response.getHeader().getMessage(),LoginActivity.this);
						try {
							LoginManager.getInstance().logOut();
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				} catch(Exception e) {
					dialog.dismiss();
					Utils.error("Error",U003,LoginActivity.this);
				}
			}
		};task.execute(obj);
	}
	
	/**
	 * Cancel closes without registering. OK registers only after validateInput accepts the text
	 * and leaves the dialog open, so a rejected email can be corrected in place. Outside touches
	 * do not close it.
	 */
	private void showAddEmailIdAlert(final WODUserDetails wodUserDetails) {
	try {
		LayoutInflater layoutInflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View root = layoutInflater.inflate(R.layout.custom_alert_dialog_social_emailid, null);
		final Dialog emailDialog = new Dialog(this, R.style.AppThemeDialog);
		emailDialog.setContentView(root);
		
		TextView title_tx=(TextView) emailDialog.findViewById(R.id.title_tx);
		final EditText emailEditText = (EditText) emailDialog.findViewById(R.id.emailid);
		    
		title_tx.setTypeface(robotoCondensedBold);
		emailEditText.setTypeface(robotoCondensedRegular);
		 Button cancelButton = (Button) emailDialog.findViewById(R.id.CancelButton);
		    cancelButton.setTypeface(robotoCondensedBold);
		    cancelButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	emailDialog.dismiss();
		        }
		    });
		    Button okButton = (Button) emailDialog.findViewById(R.id.okButton);
		    okButton.setTypeface(robotoCondensedBold);
		    okButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	if(validateInput(emailEditText.getText().toString())){
		        		emailID = emailEditText.getText().toString();
		        		socialRegistration(wodUserDetails,emailID);
		        	}
		        }

		    });

		emailDialog.setCanceledOnTouchOutside(false);
		emailDialog.show();
	}catch (Exception e){
		e.printStackTrace();
	}
	}

	/**
	 * Same email pattern as the two-argument overload, but with an email-specific message and no
	 * password check.
	 */
	public boolean validateInput(String email) {
	    if (!email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")) {
	    	Utils.error("Error",
					"Please enter valid email",LoginActivity.this);
	    	return false;
	    }
		return true;
	}
	
	public void onLoginButton(View v) {
		if (validateInput(userIdEdtTxt.getText().toString().trim(), passwordEdtTxt.getText().toString().trim())){
			if(ConnectionUtils.isOnline(LoginActivity.this)){
				View currentFocus = getCurrentFocus();
        		if (currentFocus != null) {  
        			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        		}	
				loginRequest(false);	
			}else{
				Utils.error("Error",
						NO_CONNECTIVITY_MSG,LoginActivity.this);
			}
		}
	}

	@SuppressLint("StaticFieldLeak")
	private void loginRequest(boolean isFingerprintLogin) {
		WODLoginRequest obj=new WODLoginRequest(); 
		if(isFingerprintLogin){
			obj.setEmail(WODApplication.getSharedPreferences().getString(getResources().getString(R.string.fingerprintEmail),""));
			obj.setAuthenticate(true);
		}else{
			String userId=userIdEdtTxt.getText().toString().trim();
			String password=passwordEdtTxt.getText().toString().trim();
			obj.setEmail(userId);
			obj.setPassword(password);
			if(enableFingerprintCheckBox.isChecked()){
				obj.setIs_touch_id_enabled(true);
			}else{
				obj.setIs_touch_id_enabled(false);
			}
		}
		obj.setDevice_id(ConnectionUtils.getUniqueID(LoginActivity.this));
		WODAuthenticationTask task = new WODAuthenticationTask(pref) {
			ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
			protected void onPreExecute() {
				dialog = ProgressDialog.show(LoginActivity.this,"",AUTH_PROGRESS_MSG, true);
			};
			@Override
			protected void onPostExecute(WODLoginResponse response) {
				try {
					if ("200".equalsIgnoreCase(response.getHeader().getCode())) {
						dialog.dismiss();
						Core.login(pref.getString("USERID",""),pref.getString("USERNAME",""), pref.getString("EMAILID",""));
						Core.setNameAndEmail(pref.getString("USERNAME",""),pref.getString("EMAILID",""));
						// Remember-me and the fingerprint email go to the application-wide
						// preferences, the same store onCreate and checkForFingerprint read them
						// from.
						SharedPreferences.Editor editor = WODApplication.getSharedPreferences().edit();
						if(rememberMeCheckBox.isChecked()){
							editor.putBoolean(getResources().getString(R.string.isRemember), true);
						}else{
							editor.putBoolean(getResources().getString(R.string.isRemember), false);
						}
						// A checked box stores EMAILID as the fingerprint email. An unchecked box
						// removes it only on a password login, so a fingerprint login never clears
						// its own stored email.
						if(enableFingerprintCheckBox.isChecked()){
							editor.putString(getResources().getString(R.string.fingerprintEmail), pref.getString("EMAILID", ""));
						}else if(!isFingerprintLogin){
							editor.remove(getResources().getString(R.string.fingerprintEmail));
						}
						editor.apply();
						if(pref.getBoolean("FIRSTLAUNCH",false)){
							Intent intent=new Intent(LoginActivity.this,GetStartedTutorialActivity.class);
							intent.putExtra("isFromAboutUsScreen",false);
							startActivity(intent);
						}else {
							startActivity(new Intent(LoginActivity.this, MainActivity.class));
						}
						finish();

					} else {
						// Any non-"200" code shows U003, not the server's message, unlike the
						// social flows.
						dialog.dismiss();
						Utils.error("Error",U003,LoginActivity.this);
					}
				} catch(Exception e) {
					dialog.dismiss();
					Utils.error("Error",U003,LoginActivity.this);
				}
			}
		};task.execute(obj);
	}
	
	/**
	 * autoDismiss(false) leaves closing to the callbacks, so an invalid or offline attempt keeps
	 * the dialog open for another try. An online, valid email closes it and runs the reset task.
	 */
	private void showForgotPasswordAlert(){
		MaterialDialog dialog = new MaterialDialog.Builder(LoginActivity.this)
		.title("Reset Password")
		.theme(Theme.LIGHT)                       
		.customView(R.layout.custom_forgot_password_dialog, true)
		.positiveText("Reset")
		.canceledOnTouchOutside(false)
		.autoDismiss(false)
		.negativeText("Cancel")
		.positiveColor(Color.parseColor("#027AFF"))
		.negativeColor(Color.parseColor("#027AFF"))
		.onNegative(new MaterialDialog.SingleButtonCallback() {
	         @Override
	         public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
	        	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	     		imm.hideSoftInputFromWindow(emailEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	         	dialog.dismiss();
	         }
	     })
		.onPositive(new MaterialDialog.SingleButtonCallback() {
	         @Override
	         @SuppressLint("StaticFieldLeak")
	         public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
	        			String inputStr = emailEdt.getText().toString().trim();
	     				if(!inputStr.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")){
	     				  	Utils.error("Error","Please enter valid email address",LoginActivity.this);
	     			    }else{
	     					if(ConnectionUtils.isOnline(LoginActivity.this)){
	     						dialog.dismiss();
		     					// Reloads the same "WODGlobalPrefs" file that onCreate opened,
		     					// before passing it to the reset task.
		     					pref = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		     					WODForgotPasswordRequest obj=new WODForgotPasswordRequest();
		     					obj.setEmail(inputStr);
		     					WODForgotPasswordTask task = new WODForgotPasswordTask(pref) {
	     							ProgressDialog dialog=new ProgressDialog(LoginActivity.this);
	     							protected void onPreExecute() {
	     								dialog = ProgressDialog.show(LoginActivity.this,"","Resetting password.", true);
	     							};

	     							@Override
	     							protected void onPostExecute(WODForgotPasswordResponse response) {
	     								try {
	     									// A "200" shows the server message as a toast, another
	     									// code shows it as an error, and a null response or
	     									// any exception shows U004.
	     									if(response!=null && "200".equalsIgnoreCase(response.getHeader().getCode())) {
	     										InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	     										imm.hideSoftInputFromWindow(emailEdt.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	     										dialog.dismiss();
	     										Toast.makeText(getApplicationContext(),response.getHeader().getMessage(),Toast.LENGTH_LONG).show();
	     									}else if(response!=null && !"200".equalsIgnoreCase(response.getHeader().getCode())){
	     										dialog.dismiss();
	     										Utils.error("Error", response.getHeader().getMessage(), LoginActivity.this);
	     									}
	     									else{
	     										dialog.dismiss();
	     										Utils.error("Error", U004, LoginActivity.this);
	     									}
			     							
	     								} catch(Exception e) {
	     									dialog.dismiss();
	     									Utils.error("Error", U004, LoginActivity.this);
	     								}
	     							}
		     					};task.execute(obj);
	     					}
	     					else{
	     						Utils.error("Error",NO_CONNECTIVITY_MSG,LoginActivity.this);
	     					}
	     				}
     				}
	     })
		.build();
		 // The positive button and emailEdt are fetched after build() and before show(); the
		 // callbacks read emailEdt only later, on click.
		 final View positive = dialog.getActionButton(DialogAction.POSITIVE);
		 emailEdt = (EditText)dialog.getCustomView().findViewById(R.id.emailEdtTxt);
	     emailEdt.addTextChangedListener(new TextWatcher() {
	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {
	         positive.setEnabled(s.toString().trim().length() > 0);
	         }
	         @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	         @Override public void afterTextChanged(Editable s) {}
	     }); 
	     emailEdt.setTypeface(robotoCondensedRegular);
	     dialog.show();
	     // Reset starts disabled because the field is empty; the watcher enables it once the
	     // trimmed text has at least one character, e.g. " " keeps it off and "a" turns it on.
	     positive.setEnabled(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forward, the Facebook callback registered in onCreate would never receive
		// the login result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private void checkForFingerprint(){
		if(!WODApplication.getSharedPreferences().getString(getResources().getString(R.string.fingerprintEmail),"").equalsIgnoreCase("")){
			loginWithFingerprintBtn.setVisibility(View.VISIBLE);
			enableFingerprintCheckBox.setVisibility(View.VISIBLE);
			try {
				mKeyStore = KeyStore.getInstance("AndroidKeyStore");
			} catch (KeyStoreException e) {
				throw new RuntimeException("Failed to get an instance of KeyStore", e);
			}
			try {
				mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
			}
			Cipher defaultCipher;
			try {
				defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
						+ KeyProperties.BLOCK_MODE_CBC + "/"
						+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				throw new RuntimeException("Failed to get an instance of Cipher", e);
			}
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Generates a key under DEFAULT_KEY_NAME each time this branch runs, before the button
			// can call initCipher, which looks the key up by that alias.
			createKey(DEFAULT_KEY_NAME, true);
			loginWithFingerprintBtn.setOnClickListener(new FingerprintLoginClickListener(defaultCipher, DEFAULT_KEY_NAME));
		}else{
			KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
			FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
			if (fingerprintManager != null&&!fingerprintManager.isHardwareDetected()) {
				loginWithFingerprintBtn.setVisibility(View.GONE);
				enableFingerprintCheckBox.setVisibility(View.GONE);
			} else if (fingerprintManager != null&&!fingerprintManager.hasEnrolledFingerprints()) {
				loginWithFingerprintBtn.setVisibility(View.GONE);
				enableFingerprintCheckBox.setVisibility(View.GONE);
			} else if (keyguardManager != null&&!keyguardManager.isKeyguardSecure()) {
				loginWithFingerprintBtn.setVisibility(View.GONE);
				enableFingerprintCheckBox.setVisibility(View.GONE);
			} else {
				loginWithFingerprintBtn.setVisibility(View.GONE);
				enableFingerprintCheckBox.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Holds the cipher and key alias prepared in checkForFingerprint. If initCipher returns false,
	 * for example when the key was invalidated, the click does nothing. Enrollment and lock-screen
	 * state are checked again because they can change after the screen opened.
	 */
	private class FingerprintLoginClickListener implements View.OnClickListener {
		Cipher mCipher;
		String mKeyName;
		FingerprintLoginClickListener(Cipher cipher, String keyName) {
			mCipher = cipher;
			mKeyName = keyName;
		}

		@Override
		@RequiresApi(api = Build.VERSION_CODES.M)
		public void onClick(View view) {
			if (initCipher(mCipher, mKeyName)) {
				KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
				FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
				if (fingerprintManager != null&&!fingerprintManager.hasEnrolledFingerprints()) {
					Utils.error("","Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint",LoginActivity.this);
				} else if (keyguardManager != null&&!keyguardManager.isKeyguardSecure()) {
		           Utils.error("","Lock screen security not enabled in Settings",LoginActivity.this);
				} else {
					final FingerprintAuthenticationDialogFragment fragment
							= new FingerprintAuthenticationDialogFragment();
					fragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
					// The flag defaults to true, so the fragment is put in its FINGERPRINT stage
					// unless this preference was saved as false.
					boolean useFingerprintPreference = mSharedPreferences.getBoolean(getString(R.string.use_fingerprint_to_authenticate_key),true);
					if (useFingerprintPreference) {
						fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
					}
					fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
				}
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private boolean initCipher(Cipher cipher, String keyName) {
		try {
			mKeyStore.load(null);
			SecretKey key = (SecretKey) mKeyStore.getKey(keyName,null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return true;
		} catch (Exception e) {
			if (e instanceof KeyPermanentlyInvalidatedException) {
				return false;
			}
			if (e instanceof KeyStoreException
					| e instanceof CertificateException
					| e instanceof UnrecoverableKeyException
					| e instanceof IOException
					| e instanceof NoSuchAlgorithmException
					| e instanceof InvalidKeyException) {
				throw new RuntimeException("Failed to init Cipher", e);
			}
			return false;
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onAuthenticatedSuccess() {
		loginRequest(true);
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
		try {
			mKeyStore.load(null);
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
					KeyProperties.PURPOSE_ENCRYPT |
							KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(
							KeyProperties.ENCRYPTION_PADDING_PKCS7);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
			}
			mKeyGenerator.init(builder.build());
			mKeyGenerator.generateKey();
		} catch (NoSuchAlgorithmException
				| InvalidAlgorithmParameterException
				| CertificateException
				| IOException exc) {
			throw new RuntimeException(exc);
		}
	}

}
