/*
 * Robolectric tests that drive the profile-editing screen, opened with the intent the SDK's user
 * client provides. Each test signs in through the sign-in screen first, using SdkTestSupport
 * helpers, then calls openProfile. It then types into the name field, clicks views and checks the
 * error text, the activity result, the Firestore player document and the stored user preference.
 * The avatar grid is also checked after scrolling, and a guest is shown a login hint instead of
 * the editor.
 */
package com.selrivio.sdk.client.profile;

import static com.selrivio.sdk.SdkTestSupport.app;
import static com.selrivio.sdk.SdkTestSupport.click;
import static com.selrivio.sdk.SdkTestSupport.document;
import static com.selrivio.sdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.selrivio.sdk.R;
import com.selrivio.sdk.SdkTestSupport;
import com.selrivio.sdk.SelriVioSDK;
import com.selrivio.sdk.client.signin.SignInActivity;
import com.selrivio.sdk.entity.User;
import com.selrivio.sdk.utils.PrefDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * JUnit wraps every test in this rule, and each test does its own sign-in instead of sharing a
     * user with another test.
     */
    @Rule
    public final TestRule state = SdkTestSupport.cleanState();

    private ProfileActivity openProfile() {
        // As the online hub does: startActivityForResult(userClient.profileEditIntent, 9009).
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                SelriVioSDK.getInstance().userClient(app()).getProfileEditIntent()).setup().get();
        // idle() lets work queued while the screen starts run before any view is read, such as the
        // name-field check that follows.
        idle();
        return activity;
    }

    /**
     * Throws if the id is missing from the layout or is not a TextView, so call it only for views
     * the screen is known to show.
     */
    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void nameTooShortOrTakenIsRefusedAndAnAllowedNameAndAvatarAreSaved() {
        User user = SdkTestSupport.signInWithGoogle(Robolectric.buildActivity(SignInActivity.class).setup().get());
        // Seeds a second player whose searchKey is the lower-cased name, so the later "ACE77"
        // collides with it even though its case differs.
        FirebaseFirestore.getInstance().document("players/someone").set(new User.Builder().uid("someone")
                .playerName("Ace77").searchKey("ace77").playerType(0).build());
        ProfileActivity activity = openProfile();
        EditText name = activity.findViewById(R.id.et_name);
        assertEquals(user.getPlayerName(), name.getText().toString());

        name.setText("Ace");
        // The expected error is the min-length string with 5 appended. "Ace" has 3 characters, so
        // it is refused while typing, before any submit.
        assertEquals(app().getString(R.string.sdk_min_length_error) + 5, text(activity, R.id.tv_error));
        // Submit refuses it too, and an empty name.
        click(activity, R.id.tv_submit);
        name.setText("");
        click(activity, R.id.tv_submit);
        // Submitting the 3-character name and then an empty one keeps the same message and leaves
        // the screen open.
        assertEquals(app().getString(R.string.sdk_min_length_error) + 5, text(activity, R.id.tv_error));
        assertFalse(activity.isFinishing());

        name.setText("ACE77");
        click(activity, R.id.tv_submit);
        // "ACE77" passes the length check (5 characters) but matches the seeded "ace77", so submit
        // reports the name as taken.
        assertEquals(app().getString(R.string.player_already_exist), text(activity, R.id.tv_error));
        assertFalse(activity.isFinishing());
        // Typing the refused name again is answered without asking the server.
        name.setText("Ace7");
        // No click or idle() comes between this setText and the assertion, so the refusal has to
        // come from the text change alone.
        name.setText("ACE77");
        assertEquals(app().getString(R.string.player_already_exist), text(activity, R.id.tv_error));

        // Pick the fifth avatar.
        click(activity, R.id.iv_user);
        RecyclerView images = activity.findViewById(R.id.rv_image);
        SdkTestSupport.layout(images);
        // The grid must be laid out first so a view holder exists. Adapter position 4 is
        // zero-based and gives "player_icons/icon5.png" below.
        images.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.iv_user).performClick();
        click(activity, R.id.tv_img_submit);

        name.setText("NewName1");
        click(activity, R.id.tv_submit);

        assertTrue(activity.isFinishing());
        // A successful save finishes the screen with result code 105 for the caller of
        // startActivityForResult.
        assertEquals(105, shadowOf(activity).getResultCode());
        assertEquals("NewName1", document("players/" + user.getUid()).get("playerName"));
        // searchKey is the lower-cased name: "NewName1" becomes "newname1".
        assertEquals("newname1", document("players/" + user.getUid()).get("searchKey"));
        assertEquals("player_icons/icon5.png", document("players/" + user.getUid()).get("playerImg"));
        // The locally stored user under "pref_user_data" is updated along with Firestore.
        assertTrue(PrefDao.getStringVal(app(), "pref_user_data").contains("NewName1"));
        assertTrue(PrefDao.getStringVal(app(), "pref_user_data").contains("player_icons/icon5.png"));
    }

    @Test
    public void aGuestIsAskedToSignInWithGoogleFirst() {
        SignInActivity guestScreen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // Signing in as a guest first means the profile layout has no et_name view, only the
        // Google login hint, and the guest button is hidden.
        click(guestScreen, R.id.btnGuestLogin);

        ProfileActivity activity = openProfile();
        assertEquals(null, activity.findViewById(R.id.et_name));
        assertEquals(app().getString(R.string.login_with_google_to_continue), ((TextView) activity.findViewById(R.id.loginHint)).getText().toString());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.btnGuestLogin).getVisibility());
    }

    @Test
    public void onlyThePickedAvatarIsMarkedWhileTheGridScrolls() {
        SdkTestSupport.signInWithGoogle(Robolectric.buildActivity(SignInActivity.class).setup().get());
        ProfileActivity activity = openProfile();
        click(activity, R.id.iv_user);
        RecyclerView images = activity.findViewById(R.id.rv_image);
        showGridPart(images, 0);
        images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_user).performClick();

        // Scrolling to 23 and back to 0 makes the grid bind rows again. Each row on screen must
        // show selected_view as VISIBLE only at position 0 and as INVISIBLE, not GONE, everywhere
        // else.
        for (int position : new int[]{23, 0}) {
            showGridPart(images, position);
            for (int i = 0; i < images.getChildCount(); i++) {
                View row = images.getChildAt(i);
                boolean picked = images.getChildAdapterPosition(row) == 0;
                assertEquals(picked ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.selected_view).getVisibility());
            }
        }
    }

    /** Lays the grid out a few rows high around the given position. */
    private static void showGridPart(RecyclerView grid, int position) {
        // Measuring and laying out at exactly 1080×200 keeps only a few rows bound. The rows seen
        // after each scroll therefore depend on how the adapter rebinds them.
        grid.scrollToPosition(position);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 200);
    }
}
