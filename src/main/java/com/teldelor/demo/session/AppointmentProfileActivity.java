/*
 * Shows one meeting's details on the dialog-style meeting layout. The meeting is read by the ID
 * passed in the MEETING_ID extra, and the other participant is loaded from the local database. The
 * header is coloured by the meeting status, using a fixed status-to-colour table. The Up button
 * either goes back or jumps to the schedule menu, depending on the "is_hierarchy" extra.
 */
package com.teldelor.demo.session;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.activities.BaseCheckAuthActivity;
import com.teldelor.demo.activities.MainActivity;
import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.SessionTrack;
import com.teldelor.demo.tools.AppDelegate;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.tools.DateTimeTools;
import com.teldelor.demo.ui.views.CacheableExternalImage;

import java.util.ArrayList;
import java.util.List;

public class AppointmentProfileActivity extends BaseCheckAuthActivity {
	public static final String MEETING_ID = "com.teldelor.AppointmentProfileActivity.meeting.id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meeting_dialog_layout);

		ImageView ivCancel = findViewById(R.id.cancel);
		// INVISIBLE, unlike GONE, hides the cancel icon but keeps its space in the layout, so
		// neighbouring views do not shift.
		ivCancel.setVisibility(View.INVISIBLE);

		TextView tvDuration = findViewById(R.id.duration_time);
		RelativeLayout headerLayout = findViewById(R.id.header_layout);

		TextView tvLocation = findViewById(R.id.location);
		ImageView ivLocation = findViewById(R.id.location_icon);
		ivLocation.setColorFilter(ColorManager.getPrimaryTintColor());

		TextView tvCategory = findViewById(R.id.category);
		ImageView ivCategory = findViewById(R.id.category_icon);
		ivCategory.setColorFilter(ColorManager.getPrimaryTintColor());

		TextView tvPersonName = findViewById(R.id.name);
		tvPersonName.setTextColor(ColorManager.getSecondaryTintColor());

		TextView tvPersonCompany = findViewById(R.id.company);
		TextView tvPersonPosition = findViewById(R.id.position);
		tvPersonPosition.setVisibility(View.INVISIBLE);

		TextView tvDescription = findViewById(R.id.description);

		CacheableExternalImage mVisitorImage = findViewById(R.id.guest_photo);

		// Stays 0 when there is no intent or no MEETING_ID extra, and that 0 is still passed to
		// getMeetingById.
		long meetingId = 0;
		if (getIntent() != null) {
			meetingId = getIntent().getLongExtra(MEETING_ID, 0);
		}
		Meeting meeting = AppDelegate.instance.getDbHelper().getMeetingById(meetingId);
		// If either the meeting or the person lookup returns null, no view is filled and the
		// layout keeps its defaults.
		if (meeting != null) {
			// Picks the other party. For example, with host 5, guest 9 and current user 5,
			// personId is 9. If the user is not the host, the host is shown.
			long personId = meeting.getHost() == AppDelegate.instance.getUserId() ? meeting.getGuest() : meeting.getHost();
			Person person = AppDelegate.instance.getDbHelper().obtainVisitorWithIdFromDb(personId);
			if (person != null) {
				tvDuration.setText(DateTimeTools.durationTime(meeting));
				List<SessionTrack> categories = meetingsCategories();
				// The first track whose status equals the meeting's status sets the colour; with
				// no match the header background is left unchanged.
				for (SessionTrack c : categories) {
					if (c.getMeetingStatus() == meeting.getMeetingStatus()) {
						// An empty colour string falls back to light grey; otherwise the "#RRGGBB"
						// string is parsed.
						headerLayout.setBackgroundColor(TextUtils.isEmpty(c.getColor()) ? Color.LTGRAY : Color.parseColor(c.getColor()));
						break;
					}
				}
				tvLocation.setText(meeting.getLocation());
				tvCategory.setText(meeting.getTitle());
				tvPersonName.setText(person.getTitle());
				tvPersonCompany.setText(person.getCompanyname());
				// The description is treated as HTML; an empty or null description leaves the
				// view's default text.
				if (!TextUtils.isEmpty(meeting.getDescription())) {
					tvDescription.setText(Html.fromHtml(meeting.getDescription()));
				}
				mVisitorImage.setImageSource("visitor", person.getId());
			}
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// True means this screen was opened from within a navigation stack, so Up acts as
			// Back; otherwise Up opens the schedule menu instead.
			if (getIntent().getBooleanExtra("is_hierarchy", false)) {
				onBackPressed();
			} else {
				MainActivity.selectMenu(this, AppDelegate.instance.getConfig().getAppMenuSchedule());
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds four fixed tracks, one per meeting status, each with its own hex colour. Only the
	 * status and colour are read by onCreate's header loop.
	 */
	private List<SessionTrack> meetingsCategories() {
		List<SessionTrack> categories = new ArrayList<>();
		SessionTrack c = new SessionTrack(101L, getString(R.string.confirmed), 0, "#41B351", Meeting.MeetingStatus.Confirmed, 0);
		categories.add(c);
		c = new SessionTrack(102L, getString(R.string.pending), 0, "#F8B530", Meeting.MeetingStatus.Pending, 1);
		categories.add(c);
		c = new SessionTrack(103L, getString(R.string.incoming), 0, "#1FA8E0", Meeting.MeetingStatus.Incoming, 2);
		categories.add(c);
		c = new SessionTrack(104L, getString(R.string.canceled), 0, "#FF0000", Meeting.MeetingStatus.Cancelled, 3);
		categories.add(c);
		return categories;
	}

}
