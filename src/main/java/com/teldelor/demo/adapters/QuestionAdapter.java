/*
 * Feeds a RecyclerView with question entries framed by a header row and a footer row.
 * getItemViewType maps each position to a row kind: with both flags set, as the constructor leaves
 * them, position 0 is the header, the last position is the footer, and every position between
 * indexes into items shifted back by one. onCreateViewHolder inflates one layout per kind, and
 * onBindViewHolder repeats the same mapping to choose which holder to fill. The footer holder
 * sends its text field's contents to the listener from either of two buttons, and its checkbox
 * switches the field and both buttons on or off together.
 */
package com.teldelor.demo.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.teldelor.demo.R;
import com.teldelor.demo.models.questions.BaseQuestion;
import com.teldelor.demo.models.questions.Question;
import com.teldelor.demo.ui.views.CacheableExternalImage;

import java.util.List;

public class QuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kind codes returned by getItemViewType and matched in onCreateViewHolder; they must stay
     * distinct from each other.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM_QUESTION = 1;
    private static final int TYPE_ITEM_ANSWER = 2;
    private static final int TYPE_FOOTER = 3;
    /**
     * Passed with the "visitor" key to the header's logo image on every header bind.
     */
    private final long userId;
    private final OnQuestionAdapterListener listener;
    private final String title;
    /**
     * Each set flag reserves one extra row: the header at position 0, the footer at the last
     * position, and getItemCount adds one for each.
     */
    private boolean mWithHeader;
    private boolean mWithFooter;
    /**
     * Question and answer entries, read by position minus the header offset in both
     * getItemViewType and onBindViewHolder.
     */
    protected List<BaseQuestion> items;

    /**
     * Callbacks for the footer's two buttons; each receives the footer text field's text as it
     * stands at click time.
     */
    public interface OnQuestionAdapterListener{
        void onSelectAscAsMe(String m);
        void onSelectAscAnonym(String m);
    }

    public QuestionAdapter(long userId, String title, OnQuestionAdapterListener listener){
        this.userId = userId;
        mWithFooter = mWithHeader = true;
        this.title = title;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Stays null for a viewType outside the four codes above.
        RecyclerView.ViewHolder vh = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_ITEM_QUESTION) {
            vh = getQuestionView(inflater, parent);
        } else if (viewType == TYPE_ITEM_ANSWER) {
            vh = getAnswerView(inflater, parent);
        } else if (viewType == TYPE_HEADER) {
            vh = getHeaderView(inflater, parent);
        } else if (viewType == TYPE_FOOTER) {
            vh = getFooterView(inflater, parent);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The header test runs before the footer test, so with no items (count 2) position 0 is
        // the header and position 1 the footer. With 3 items the count is 5: position 0 is the
        // header, position 4 the footer, and positions 1 to 3 map to items 0 to 2.
        if (mWithHeader && isPositionHeader(position)) {
            HeaderViewHolder headerVh = (HeaderViewHolder) holder;
            headerVh.logoImage.setImageSource("visitor", userId);
        } else if (mWithFooter && isPositionFooter(position)){
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        } else {

            // The offset of -1 skips the header row, so position 1 reads items index 0.
            int offset = 0;
            if (mWithHeader){
                offset--;
            }

            BaseQuestion question = items.get(position + offset);
            // This test matches the one in getItemViewType, so each cast receives the holder kind
            // that onCreateViewHolder built for this position.
            if (question instanceof Question){
                QuestionViewHolder questionVh = (QuestionViewHolder) holder;

            } else {
                AnswerViewHolder answerViewHolder = (AnswerViewHolder) holder;
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row per set flag, so 3 items with both rows give 5.
        int offset = 0;
        if (mWithHeader){
            offset++;
        }
        if (mWithFooter){
            offset++;
        }
        return items.size() + offset;
    }

    @Override
    public int getItemViewType(int position) {

        // Same order and tests as onBindViewHolder, which relies on the two methods agreeing.
        if (mWithHeader && isPositionHeader(position)) {
            return TYPE_HEADER;
        } else if (mWithFooter && isPositionFooter(position)) {
            return TYPE_FOOTER;
        }

        // items start after the header row
        int offset = 0;
        if (mWithHeader){
            offset--;
        }

        // For example, position 2 with the header present reads items index 1.
        BaseQuestion question = items.get(position + offset);
        if (question instanceof Question){
            return TYPE_ITEM_QUESTION;
        }

        return TYPE_ITEM_ANSWER;
    }

    private boolean isPositionFooter(int position) {
        // The footer position follows getItemCount, so it moves whenever items grows or shrinks.
        return position == getItemCount() - 1;
    }

    private RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.question_footer, parent, false);
        return new FooterViewHolder(view);
    }

    private RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.question_header, parent, false);
        return new HeaderViewHolder(view);
    }

    private RecyclerView.ViewHolder getQuestionView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.question_item, parent, false);
        return new QuestionViewHolder(view);
    }

    private RecyclerView.ViewHolder getAnswerView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.answer_item, parent, false);
        return new AnswerViewHolder(view);
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    class QuestionViewHolder extends RecyclerView.ViewHolder {

        public QuestionViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AnswerViewHolder extends RecyclerView.ViewHolder {

        public AnswerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views found once at creation; the adapter sets only the logo when binding.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final CacheableExternalImage logoImage;
        public final TextView titleLabel;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            logoImage = itemView.findViewById(R.id.logo_image);
            titleLabel = itemView.findViewById(R.id.title_label);
        }
    }

    /**
     * Holds the question text field and two submit buttons, all wired to the adapter's listener at
     * creation rather than at bind.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder{
        private final EditText editText;
        private final View ascAnonym;
        private final View ascAsMe;

        public FooterViewHolder(View itemView) {
            super(itemView);
            editText = itemView.findViewById(R.id.question_text);
            ascAnonym = itemView.findViewById(R.id.anonym_button);
            ascAnonym.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelectAscAnonym(editText.getText().toString());
                }
            });
            ascAsMe = itemView.findViewById(R.id.as_me_button);
            ascAsMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelectAscAsMe(editText.getText().toString());
                }
            });
            // Only checkbox changes switch the enabled state; until the box is first toggled, the
            // field and buttons keep whatever state the layout gives them.
            final CheckBox checkBox = itemView.findViewById(R.id.confirm_box);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    editText.setEnabled(isChecked);
                    ascAnonym.setEnabled(isChecked);
                    ascAsMe.setEnabled(isChecked);
                }
            });
        }
    }
}
