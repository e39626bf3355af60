/*
 * Shows one meeting in a title-less dialog: a header coloured by the meeting's category, the main
 * correspondent, the description and a tappable list of guests. The caller supplies a listener
 * that provides the category list and handles taps on any person. Only the meeting constructor
 * fills the layout. The canShow flag makes show() do nothing for a dialog whose layout was never
 * filled.
 */
package com.teldelor.demo.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.Meeting;
import com.teldelor.demo.models.Person;
import com.teldelor.demo.models.PersonState;
import com.teldelor.demo.models.SessionTrack;
import com.teldelor.demo.tools.ColorManager;
import com.teldelor.demo.tools.DateTimeTools;
import com.teldelor.demo.ui.views.CacheableExternalImage;

import java.util.ArrayList;

public class AppointmentsDialog extends Dialog {
	
	/**
	 * Stays false unless setMeeting runs to the end, so a dialog built through the first three
	 * constructors, which never call it, ignores show().
	 */
	private boolean canShow = false;
	private OnShowCorrespondentInfoListener showInfoListener;

	public AppointmentsDialog(Context context) {
		super(context);
	}
	
	public AppointmentsDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
	
	protected AppointmentsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	/**
	 * The listener must be stored before setMeeting runs, because setMeeting reads the categories
	 * from it and its click handlers call it later.
	 */
	public AppointmentsDialog(Context context, final Meeting meeting, @NonNull OnShowCorrespondentInfoListener showInfoListener) {
		super(context);
		this.showInfoListener = showInfoListener;
		setMeeting(meeting);
	}

	@Override
	public void show() {
		if (canShow)
			super.show();
	}

	private void setMeeting(final Meeting meeting) {
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.meeting_dialog_layout);
		TextView durationLabel = findViewById(R.id.duration_time);
		RelativeLayout headerLayout = findViewById(R.id.header_layout);
		TextView location = findViewById(com.teldelor.successk.app1.R.id.location);
		TextView category = findViewById(R.id.category);
		((ImageView)findViewById(R.id.location_icon)).setColorFilter(ColorManager.getPrimaryTintColor());
		((ImageView)findViewById(R.id.category_icon)).setColorFilter(ColorManager.getPrimaryTintColor());
		((ImageView)findViewById(R.id.speaker_icon)).setColorFilter(ColorManager.getPrimaryTintColor());
		
		((ImageView)findViewById(com.teldelor.successk.app1.R.id.cancel))
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AppointmentsDialog.this.cancel();
			}
		});
		
		TextView nameLabel = findViewById(com.teldelor.successk.app1.R.id.name);
		TextView companyLabel = findViewById(com.teldelor.successk.app1.R.id.company);
		TextView positionLabel = findViewById(com.teldelor.successk.app1.R.id.position);
		TextView description = findViewById(R.id.description);
		findViewById(R.id.info_wrap).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping the correspondent block passes the dialog itself and the correspondent
				// to the listener.
				showInfoListener.showCorrespondentInfo(AppointmentsDialog.this, meeting.getCorrespondent());
			}
		});
		durationLabel.setText(DateTimeTools.durationTime(meeting));
		// The header takes the colour of the first category whose status equals the meeting's. An
		// empty colour gives light gray, and with no match the layout keeps its own background.
		// Color.parseColor throws IllegalArgumentException on a string it cannot parse.
		for (SessionTrack t: showInfoListener.getMeetingsCategories()) {
			if (t.getMeetingStatus() == meeting.getMeetingStatus()) {
				headerLayout.setBackgroundColor(TextUtils.isEmpty(t.getColor()) ? Color.LTGRAY : Color.parseColor(t.getColor()));
				break;
			}
		}
		location.setText(meeting.getLocation());
		category.setText(meeting.getTitle());
		nameLabel.setText(meeting.getCorrespondent().getTitle());
		nameLabel.setVisibility(TextUtils.isEmpty(meeting.getCorrespondent().getTitle()) ? View.GONE : View.VISIBLE);
		// Exhibitors show only their name; their company and position labels are hidden.
		if (meeting.getCorrespondent().getPersonState() == PersonState.Exhibitor) {
			positionLabel.setVisibility(View.GONE);
			companyLabel.setVisibility(View.GONE);
		} else {
			companyLabel.setText(meeting.getCorrespondent().getCompanyname());
			companyLabel.setVisibility(TextUtils.isEmpty(meeting.getCorrespondent().getCompanyname()) ? View.GONE : View.VISIBLE);
			positionLabel.setText(meeting.getCorrespondent().getPosition());
			// The correspondent is never an exhibitor in this branch, so this label is hidden
			// here only when the position is empty.
			positionLabel.setVisibility (TextUtils.isEmpty(meeting.getCorrespondent().getPosition()) ? View.GONE : View.VISIBLE);
		}
		// The description is rendered as HTML, and its view is hidden when the raw text is empty.
		description.setText(Html.fromHtml(meeting.getDescription()));
		description.setVisibility(TextUtils.isEmpty(meeting.getDescription()) ? View.GONE : View.VISIBLE);
		CacheableExternalImage photo = findViewById(R.id.guest_photo);
		// Exhibitor photos are not rounded and use the no_photo_100 placeholder. Other people keep
		// the view's own rounding setting and get no_photo.
		if (meeting.getCorrespondent().getPersonState() == PersonState.Exhibitor)
			photo.setRounded(false);
		photo.setNoPhotoResourceId((meeting.getCorrespondent().getPersonState() == PersonState.Exhibitor) ? R.drawable.no_photo_100 : R.drawable.no_photo);
		photo.setImageSource(meeting.getCorrespondent().getImageSourceType(), meeting.getCorrespondent().getId());
		showGuestsInfo(meeting);
		// Set only after every view is filled, which is what lets show() go through.
		canShow = true;
	}
	
	/**
	 * Builds one row per guest into list_wrapper, using the same exhibitor rules as the
	 * correspondent block. With an empty guest list the whole guests section is hidden instead.
	 */
	private void showGuestsInfo(Meeting meeting) {
		if (meeting.getGuests().size() == 0) {
			findViewById(R.id.guests_wrap).setVisibility(View.GONE);
		}  else {
			LinearLayout guestsList = findViewById(R.id.list_wrapper);
			for(final Person person: meeting.getGuests()) {
				// Inflated with attachToRoot false, so the row gets the parent's layout params
				// without being added yet. It is added explicitly at the end of the loop.
				View visitor = getLayoutInflater().inflate(R.layout.meeting_dialog_visitor_layout, guestsList, false);
				visitor.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// person is captured anew on each iteration, so each row reports its own
						// guest.
						showInfoListener.showCorrespondentInfo(AppointmentsDialog.this, person);
					}
				});
				TextView name = visitor.findViewById(com.teldelor.successk.app1.R.id.name);
				TextView company = visitor.findViewById(com.teldelor.successk.app1.R.id.company);
				TextView position = visitor.findViewById(com.teldelor.successk.app1.R.id.position);
				name.setText(person.getTitle());
				name.setTextColor(ColorManager.getSecondaryTintColor());
				name.setVisibility(TextUtils.isEmpty(person.getTitle()) ? View.GONE : View.VISIBLE);
				if (person.getPersonState() == PersonState.Exhibitor) {
					position.setVisibility(View.GONE);
					company.setVisibility(View.GONE);
				} else {
					company.setText(person.getCompanyname());
					company.setVisibility(TextUtils.isEmpty(person.getCompanyname()) ? View.GONE : View.VISIBLE);
					position.setText(person.getPosition());
					position.setVisibility(TextUtils.isEmpty(person.getPosition()) ? View.GONE : View.VISIBLE);
				}
				CacheableExternalImage photo = visitor.findViewById(R.id.guest_photo);
				if (person.getPersonState() == PersonState.Exhibitor)
					photo.setRounded(false);
				photo.setNoPhotoResourceId((person.getPersonState() == PersonState.Exhibitor) ? R.drawable.no_photo_100 : R.drawable.no_photo);
				photo.setImageSource(person.getImageSourceType(), person.getId());
				guestsList.addView(visitor);
			}
		}
	}
	
	/**
	 * Supplies the categories used to colour the header and receives taps on any person together
	 * with the dialog that showed them.
	 */
	public interface OnShowCorrespondentInfoListener {
		void showCorrespondentInfo(AppointmentsDialog dialog, Person person);
		ArrayList<SessionTrack> getMeetingsCategories();
	}
}
