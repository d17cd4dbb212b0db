/*
 * Shows a form where the signed-in player edits their display name and picks a new avatar, then
 * writes the change to Firestore. showProfileEditView builds and themes the form, and its
 * listeners carry the flow: the text watcher caps the length and greys the submit button, the
 * avatar opens showImageSelectionView, and submit checks the name and, if it is new, queries the
 * players collection for a clash before callForUpdateProfile writes the shared User. The fields
 * selectedImg and lastTriedPlayerName carry state from the picker and from earlier clashes into
 * these checks. showLoader and hideLoader swap the form for a spinner while a request runs, and
 * the activity finishes on cancel or after a saved update.
 */
package com.selrivio.sdk.client.profile;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.R;
import com.selrivio.sdk.client.SDKActivity;
import com.selrivio.sdk.client.signin.SignInHelper;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.firebase.SDKAnalyticsCommon;
import com.selrivio.sdk.firebase.SDKRemoteDatabaseHelper;
import com.selrivio.sdk.firebase.remotecofnig.SDKRemoteConfigHelper;
import com.selrivio.sdk.utils.GameServiceUtils;
import com.selrivio.sdk.utils.SDKConstants;
import com.selrivio.sdk.utils.SDKLoggingHelper;
import com.selrivio.sdk.utils.SDKUiUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.QuerySnapshot;

public class ProfileActivity extends SDKActivity {

    /**
     * Root of the edit form. It is set in showProfileEditView, and showLoader, hideLoader and the
     * picker's handlers all need it set first.
     */
    private View profileEditView;
    /**
     * Lower-cased name that the last query found taken, or null before any clash. Only one name is
     * kept, so after two clashes only the latest is refused without a query.
     */
    private String lastTriedPlayerName;
    /**
     * Text just before the latest edit, used to undo an edit that goes past the maximum length.
     */
    private String prevPlayerName;
    /**
     * Image confirmed in the picker. The empty string means none was chosen, and both the submit
     * paths and the button colour treat it that way.
     */
    private String selectedImg = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sdk);
        // If canProceed returns false, the form is not built here; onSignInSuccess builds it when
        // it is called. The analytics event below is sent either way.
        if(canProceed()) {
            showProfileEditView();
        }
        SDKAnalyticsCommon.sendCustomEvent(this, "SV_ProfileEdit",
                "SV_ProfileEdit", "SV_ProfileEdit", "SV_ProfileEdit");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSignInSuccess() {
        showProfileEditView();
    }


    private void showProfileEditView() {
        // Both limits come from remote config and are read once per form; the watcher and the
        // submit handler close over these values.
        final int maxLength = SDKRemoteConfigHelper.playerNameMaxLength();
        final int minLength = SDKRemoteConfigHelper.playerNameMinLength();
        final ViewGroup rootView = rootView();
        profileEditView = getLayoutInflater().inflate(R.layout.profile_edit_view, rootView, false);
        ProgressBar progressBar = profileEditView.findViewById(R.id.pb_loading);
        // From here to the hint colours, the code only styles the form with the inherited theme's
        // colours, drawables and typefaces; none of it changes the flow.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(theme.getPrimaryTextColor()), PorterDuff.Mode.SRC_IN);
        profileEditView.findViewById(R.id.clProfileEdit).
                setBackgroundColor(getResources().getColor(theme.getPrimaryColor()));
        profileEditView.findViewById(R.id.separatorTop).
                setBackgroundColor(getResources().getColor(theme.getCardBorderColor()));

        profileEditView.findViewById(R.id.bgEditName).
                setBackground(getResources().getDrawable(theme.getCardPopupBG()));
        profileEditView.findViewById(R.id.til_name).
                setBackground(getResources().getDrawable(theme.getCardPopupFG()));

        ((TextView)profileEditView.findViewById(R.id.tv_edit_profile)).setTypeface(theme.getTypeface());
        ((TextView)profileEditView.findViewById(R.id.tv_edit_profile)).
                setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView)profileEditView.findViewById(R.id.tv_error)).setTypeface(theme.getTypeface());
        ((TextView)profileEditView.findViewById(R.id.tv_length_view)).setTypeface(theme.getTypeface());
        ((TextView)profileEditView.findViewById(R.id.tv_length_view)).
                setTextColor(getResources().getColor(theme.getSecondaryTextColor()));
        ((TextView)profileEditView.findViewById(R.id.tv_cancel)).setTypeface(theme.getTypeface());
        ((TextView)profileEditView.findViewById(R.id.tv_submit)).setTypeface(theme.getTypeface());


        ((TextView)profileEditView.findViewById(R.id.tv_cancel)).
                setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        profileEditView.findViewById(R.id.bgCancel).setBackground(getResources().getDrawable(theme.getPopupBG()));
        profileEditView.findViewById(R.id.tv_cancel).
                setBackground(getResources().getDrawable(theme.getPopupFG()));

        profileEditView.findViewById(R.id.tv_submit).
                setBackground(getResources().getDrawable(theme.getBtnBG()));
        ((TextView)profileEditView.findViewById(R.id.tv_submit)).
                setTextColor(getResources().getColor(theme.getBtnTextColor()));

        ((TextInputLayout) profileEditView.findViewById(R.id.til_name)).setTypeface(theme.getTypeface());
        ((EditText) profileEditView.findViewById(R.id.et_name)).setTypeface(theme.getTypeface());


        ((EditText) profileEditView.findViewById(R.id.et_name)).setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((EditText) profileEditView.findViewById(R.id.et_name)).setHintTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(theme.getSecondaryTextColor()));
        ((TextInputLayout) profileEditView.findViewById(R.id.til_name)).
                setDefaultHintTextColor(colorStateList);
        ((TextInputLayout) profileEditView.findViewById(R.id.til_name)).
                setHintTextColor(colorStateList);

        // The same User object the SDK holds. The rename path changes its fields before the write,
        // and callForUpdateProfile puts them back if the write fails.
        final User user = SelriVioSDK.getInstance().getUser();

        prevPlayerName = user.getPlayerName();
        final EditText etPlayerName = profileEditView.findViewById(R.id.et_name);
        etPlayerName.setText(user.getPlayerName());
        final TextView tvNameLength = profileEditView.findViewById(R.id.tv_length_view);
        // The counter reads current/maximum; for example, a 6-letter name with maxLength 20 shows
        // 6/20.
        tvNameLength.setText(user.getPlayerName().length() + "/" + maxLength);
        final ImageView ivPlayerImage = profileEditView.findViewById(R.id.iv_user);
        SDKUiUtils.loadPlayerImage(ivPlayerImage, this, user.getPlayerImg(), true);
        // Tapping the avatar hides this form and opens the image grid.
        ivPlayerImage.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                showImageSelectionView(rootView);
                SDKAnalyticsCommon.sendCustomEvent(ProfileActivity.this, "ProfileEditImageClicked" ,
                        "ProfileEditImageClicked", "ProfileEditImageClicked", "ProfileEditImageClicked");
            }
        });
        // performClick runs the avatar's listener, so the edit icon opens the same picker and
        // sends the same analytics event.
        profileEditView.findViewById(R.id.iv_user_edit).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                ivPlayerImage.performClick();
            }
        });

        etPlayerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                prevPlayerName = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An edit that makes the text longer than maxLength is undone by restoring
                // prevPlayerName. With maxLength 12, pasting 4 characters into an 11-character
                // name gives 15, and the 11 characters are put back.
                if (charSequence.length() > maxLength) {
                    etPlayerName.setText(prevPlayerName);
                }
                // The name is read back from the field rather than from charSequence, so it
                // reflects any undo done just above.
                final String playerName = etPlayerName.getText().toString();
                tvNameLength.setText(playerName.length() + "/" + maxLength);

                // A grey button only changes how submit looks. The submit click handler runs its
                // own checks, the minimum length among them.
                if (playerName.length() < minLength) {
                    profileEditView.findViewById(R.id.tv_submit).
                            setBackground(getResources().getDrawable(theme.getBtnGreyBG()));
                    ((TextView) profileEditView.findViewById(R.id.tv_error)).
                            setText(getString(R.string.sdk_min_length_error) + minLength);
                } else if (playerName.toLowerCase().equals(lastTriedPlayerName)) {
                    // Reached when the name equals the last one the server reported taken. The
                    // button greys and the taken message shows at once, with no new query;
                    // lastTriedPlayerName may be null, and equals(null) is false.
                    profileEditView.findViewById(R.id.tv_submit).
                            setBackground(getResources().getDrawable(theme.getBtnGreyBG()));
                    ((TextView) profileEditView.findViewById(R.id.tv_error)).
                            setText(getResources().getString(R.string.player_already_exist));
                } else {
                    // The button stays grey only when the exact stored name, case included, is
                    // kept and no different image was picked; a new name or a new image makes it
                    // active.
                    if(playerName.equals(user.getPlayerName()) && (!SDKUiUtils.isNotEmpty(selectedImg) ||
                            selectedImg.equals(user.getPlayerImg()))) {
                        profileEditView.findViewById(R.id.tv_submit).
                                setBackground(getResources().getDrawable(theme.getBtnGreyBG()));
                    } else {
                        profileEditView.findViewById(R.id.tv_submit).
                                setBackground(getResources().getDrawable(theme.getBtnBG()));
                    }
                    ((TextView) profileEditView.findViewById(R.id.tv_error)).setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Cancel writes nothing and finishes with the failed result code.
        profileEditView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SDKAnalyticsCommon.sendCustomEvent(ProfileActivity.this, "ProfileEditCancelClicked" ,
                        "ProfileEditCancelClicked", "ProfileEditCancelClicked", "ProfileEditCancelClicked");
                setResult(SDKConstants.RESULT_CODE_FAILED);
                finish();
            }
        });

        profileEditView.findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The lower-cased text is compared with searchKey, so typing "ALEX" over a stored
                // "Alex" counts as no rename. On this path only a new, non-empty image triggers a
                // write; otherwise the click does nothing and shows no message.
                if(etPlayerName.getText().toString().toLowerCase().equals(user.getSearchKey())) {
                    if(!selectedImg.equals(user.getPlayerImg()) && SDKUiUtils.isNotEmpty(selectedImg)) {
                        showLoader();
                        user.setPlayerImg(selectedImg);
                        callForUpdateProfile(user);
                    }
                } else if(etPlayerName.getText().length() < minLength) {
                    ((TextView)profileEditView.findViewById(R.id.tv_error)).
                            setText(getString(R.string.sdk_min_length_error) + minLength);
                } else if(etPlayerName.getText().toString().toLowerCase().equals(lastTriedPlayerName)) {
                    ((TextView)profileEditView.findViewById(R.id.tv_error)).
                            setText(getResources().getString(R.string.player_already_exist));
                } else {
                    // Any other name that is at least minLength long and is not the last taken one
                    // is looked up in the players collection by its lower-cased searchKey before
                    // any write.
                    showLoader();
                    SDKRemoteDatabaseHelper.playersTable().
                            whereEqualTo("searchKey", etPlayerName.getText().toString().toLowerCase())
                            .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                QuerySnapshot documentSnapshots = task.getResult();
                                // Any match means another player holds this name, since the user's
                                // own searchKey was handled by the first branch. The name is
                                // remembered, so the watcher and the next submit refuse it without
                                // a query.
                                if (documentSnapshots != null && !documentSnapshots.isEmpty()) {
                                    lastTriedPlayerName = etPlayerName.getText().toString().toLowerCase();
                                    hideLoader();
                                    ((TextView) profileEditView.findViewById(R.id.tv_error)).
                                            setText(getResources().getString(R.string.player_already_exist));
                                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.player_already_exist), Toast.LENGTH_LONG).show();
                                } else {
                                    // With no match, the shared user gets the typed name, its
                                    // lower-cased searchKey and, if one was chosen, the new image,
                                    // and callForUpdateProfile writes it. The loader stays on
                                    // until that write ends.
                                    user.setPlayerName(etPlayerName.getText().toString());
                                    user.setSearchKey(etPlayerName.getText().toString().toLowerCase());
                                    if(SDKUiUtils.isNotEmpty(selectedImg)) {
                                        user.setPlayerImg(selectedImg);
                                    }
                                    callForUpdateProfile(user);
                                }
                            } else {
                                // A failed query brings the form back; no field of the user was
                                // changed on this path, so nothing needs undoing.
                                hideLoader();
                                Toast.makeText(ProfileActivity.this, getResources().getString(R.string.error_while_processing), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
        rootView.addView(profileEditView);
    }



    /**
     * Hides every form control and shows the spinner, so neither submit nor cancel can be clicked
     * again while a request runs. INVISIBLE keeps their space, so the layout does not shift.
     */
    private void showLoader() {
        profileEditView.findViewById(R.id.til_name).setVisibility(View.INVISIBLE);
        profileEditView.findViewById(R.id.tv_error).setVisibility(View.INVISIBLE);
        profileEditView.findViewById(R.id.tv_length_view).setVisibility(View.INVISIBLE);
        profileEditView.findViewById(R.id.iv_user).setVisibility(View.INVISIBLE);
        profileEditView.findViewById(R.id.iv_user_edit).setVisibility(View.INVISIBLE);

        profileEditView.findViewById(R.id.tv_cancel).setVisibility(View.INVISIBLE);
        profileEditView.findViewById(R.id.tv_submit).setVisibility(View.INVISIBLE);
        profileEditView.findViewById(R.id.bgCancel).setVisibility(View.INVISIBLE);
        profileEditView.findViewById(R.id.bgEditName).setVisibility(View.INVISIBLE);

        profileEditView.findViewById(R.id.pb_loading).setVisibility(View.VISIBLE);
    }

    /**
     * Reverses showLoader. It is called on each failed path; a successful write finishes the
     * activity instead.
     */
    private void hideLoader() {
        profileEditView.findViewById(R.id.til_name).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.tv_error).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.tv_length_view).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.iv_user).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.iv_user_edit).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.tv_cancel).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.tv_submit).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.bgCancel).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.bgEditName).setVisibility(View.VISIBLE);
        profileEditView.findViewById(R.id.pb_loading).setVisibility(View.INVISIBLE);
    }



    /**
     * Hides the form and adds a freshly inflated picker over it. A new adapter is made on each
     * open, so the grid starts with no selection even if an image was picked before, while
     * selectedImg keeps the last confirmed choice.
     */
    private void showImageSelectionView(final ViewGroup rootView) {
        profileEditView.setVisibility(View.INVISIBLE);
        final View profileImgView = getLayoutInflater().inflate(R.layout.profile_image_selection_view, rootView, false);
        profileImgView.findViewById(R.id.clImageSelectionRoot).
                setBackground(getResources().getDrawable(theme.getBg()));
        ((TextView)profileImgView.findViewById(R.id.tv_choose_profile_image)).
                setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        ((TextView)profileImgView.findViewById(R.id.tv_choose_profile_image)).setTypeface(theme.getTypeface());
        profileImgView.findViewById(R.id.bgImgCancel).setBackground(getResources().getDrawable(theme.getPopupBG()));
        profileImgView.findViewById(R.id.tv_img_cancel).setBackground(getResources().getDrawable(theme.getPopupFG()));
        ((TextView)profileImgView.findViewById(R.id.tv_img_cancel)).setTypeface(theme.getTypeface());
        ((TextView)profileImgView.findViewById(R.id.tv_img_cancel)).
                setTextColor(getResources().getColor(theme.getPrimaryTextColor()));
        profileImgView.findViewById(R.id.tv_img_submit).setBackground(getResources().getDrawable(theme.getBtnBG()));
        ((TextView)profileImgView.findViewById(R.id.tv_img_submit)).setTypeface(theme.getTypeface());
        ((TextView)profileImgView.findViewById(R.id.tv_img_submit)).
                setTextColor(getResources().getColor(theme.getBtnTextColor()));

        final RecyclerView rvImages = profileImgView.findViewById(R.id.rv_image);
        // Three columns, so the 24 images form 8 rows.
        rvImages.setLayoutManager(new GridLayoutManager(this, 3));
        // The callback fires on each new tap, before the pick is confirmed, and already makes the
        // form's submit button look active.
        final ImageSelectionAdapter adapter = new ImageSelectionAdapter(this, new ImageSelectionCallback() {
            @Override
            public void onImageSelected(int position) {
                profileEditView.findViewById(R.id.tv_submit).
                        setBackground(getResources().getDrawable(theme.getBtnBG()));
            }
        });

        // Cancel drops the pick: selectedImg and the avatar preview keep their earlier values.
        profileImgView.findViewById(R.id.tv_img_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                profileEditView.setVisibility(View.VISIBLE);
                rootView.removeView(profileImgView);
            }
        });

        profileImgView.findViewById(R.id.tv_img_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm does nothing until an image is tapped, while selectedPosition is -1.
                // After a tap, the chosen image becomes selectedImg and the preview, and choosing
                // the image already stored greys the button again.
                if(adapter.selectedPosition() >= 0) {
                    profileEditView.setVisibility(View.VISIBLE);
                    selectedImg = GameServiceUtils.getPlayerImage(adapter.selectedPosition());
                    ImageView ivUser = profileEditView.findViewById(R.id.iv_user);
                    SDKUiUtils.loadPlayerImage(ivUser, ProfileActivity.this, selectedImg, true);
                    if(selectedImg.equals(SelriVioSDK.getInstance().getUser().getPlayerImg())) {
                        profileEditView.findViewById(R.id.tv_submit).
                                setBackground(getResources().getDrawable(theme.getBtnGreyBG()));
                    } else {
                        profileEditView.findViewById(R.id.tv_submit).
                                setBackground(getResources().getDrawable(theme.getBtnBG()));
                    }
                    rootView.removeView(profileImgView);
                }
            }
        });
        rvImages.setAdapter(adapter);
        rootView.addView(profileImgView);
    }

    /**
     * Lets the adapter report each newly tapped position to the activity.
     */
    public interface ImageSelectionCallback {
        void onImageSelected(int position);
    }

    /**
     * Writes the whole User object to the player's document; Firestore set without merge replaces
     * the stored fields. On success the user is saved locally and the screen finishes with result
     * 105. On failure the user's name, searchKey and image are put back from the stored profile,
     * the form comes back and the error is logged.
     */
    private void callForUpdateProfile(final User user) {
        // The document is addressed by the user's uid, and the same call serves both the
        // image-only path and the rename path.
        SDKRemoteDatabaseHelper.playerRecord(user.getUid()).
                set(user).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    SDKAnalyticsCommon.sendCustomEvent(ProfileActivity.this,
                            "ProfileEditSaved", "ProfileEditSaved", "ProfileEditSaved", "ProfileEditSaved");
                    // The user is saved locally before finish, so the stored copy matches what was
                    // written; the failure branch reads that stored copy back.
                    SignInHelper.saveUser(ProfileActivity.this, user);
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.profile_updated), Toast.LENGTH_LONG).show();
                    setResult(SDKConstants.RESULT_CODE_PROFILE_UPDATED);
                    finish();
                } else {
                    // The shared user goes back to the stored profile, so that submit tries again.
                    User stored = SignInHelper.getUser(ProfileActivity.this, user.getPlayerType());
                    user.setPlayerName(stored.getPlayerName());
                    user.setSearchKey(stored.getSearchKey());
                    user.setPlayerImg(stored.getPlayerImg());
                    // selectedImg is left as it is, so a retry sends the same chosen image.
                    hideLoader();
                    SDKLoggingHelper.logException(ProfileActivity.class.getSimpleName(), task.getException());
                    SDKAnalyticsCommon.sendCustomEvent(ProfileActivity.this,
                            "ProfileEditFailed", "ProfileEditFailed", "ProfileEditFailed", "ProfileEditFailed");
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.error_while_processing), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
