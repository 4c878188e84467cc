/*
 * Shows the answers for one category of frequently asked questions as an expandable list, where
 * each question is a group and its answer is that group's single child. The category arrives as
 * the int extra "index". doEvent fills the parallel questions and answers arrays from string
 * resources, then attaches a QuestionAdapter that reads those arrays directly. initLayout must run
 * before initViews, because findViewById only finds views after setContentView. The back button
 * closes the screen with RESULT_OK.
 */
package com.raltavel.natives.aim.activity;

import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;

/**
 * <p>
 * 常见问题的二级列表，按传入的 index 显示对应分类的问题与答案
 * </p>
 * 
 */
public class AimQues2Activity extends BaseActivity {
    
    /**
     * Holds one group per question and is given its QuestionAdapter at the end of doEvent.
     */
    private ExpandableListView quesList;
    
    /**
     * Parallel arrays: answers[i] answers questions[i], so every case in doEvent must give both
     * arrays the same length, because getChild and getChildView index answers by group position.
     * Both start empty so that an unknown index shows no rows.
     */
    private String[] questions = {};
    private String[] answers = {};
    
    /**
     * Kept as the Context for inflating rows inside the inner adapter.
     */
    private BaseActivity activity;
    
    private int questionType;
    
    @Override
    public void initLayout() {
        activity = this;
        setContentView(R.layout.aim_activity_ques_2);
    }
    
    @Override
    public void initViews() {
        quesList = (ExpandableListView) findViewById(R.id.elv_ques);
        
        findViewById(R.id.btn_ques2_back).setOnClickListener(this);
    }
    
    @Override
    public void doEvent() {
        
        // A missing extra yields -1, which falls to the default branch and leaves both arrays
        // empty, so the list has zero groups.
        questionType = getIntent().getIntExtra("index", -1);
        
        // Each case loads matching question and answer resources. For example, index 1 loads two
        // of each, so the list shows two groups that each expand to one answer.
        switch (questionType) {
            case 0:
                questions = new String[] {getString(R.string.aim_ques_account_0),
                        getString(R.string.aim_ques_account_1), getString(R.string.aim_ques_account_2),
                        getString(R.string.aim_ques_account_3), getString(R.string.aim_ques_account_4),
                        getString(R.string.aim_ques_account_5), };
                answers = new String[] {getString(R.string.aim_ansr_account_0),
                        getString(R.string.aim_ansr_account_1), getString(R.string.aim_ansr_account_2),
                        getString(R.string.aim_ansr_account_3), getString(R.string.aim_ansr_account_4),
                        getString(R.string.aim_ansr_account_5) };
                break;
            case 1:
                questions = new String[] {getString(R.string.aim_ques_psw_0), getString(R.string.aim_ques_psw_1)};
                answers = new String[] {getString(R.string.aim_ansr_psw_0), getString(R.string.aim_ansr_psw_1) };
                break;
            case 2:
                questions = new String[] {getString(R.string.aim_ques_card_0), getString(R.string.aim_ques_card_1)};
                answers = new String[] {getString(R.string.aim_ansr_card_0), getString(R.string.aim_ansr_card_1) };
                break;
            case 3:
                questions = new String[] {getString(R.string.aim_ques_charge_0),
                        getString(R.string.aim_ques_charge_1), getString(R.string.aim_ques_charge_2),
                        getString(R.string.aim_ques_charge_3), };
                answers = new String[] {getString(R.string.aim_ansr_charge_0),
                        getString(R.string.aim_ansr_charge_1), getString(R.string.aim_ansr_charge_2),
                        getString(R.string.aim_ansr_charge_3) };
                break;
            case 4:
                questions = new String[] {getString(R.string.aim_ques_withdraw_0),
                        getString(R.string.aim_ques_withdraw_1), getString(R.string.aim_ques_withdraw_2),
                        getString(R.string.aim_ques_withdraw_3), };
                answers = new String[] {getString(R.string.aim_ansr_withdraw_0),
                        getString(R.string.aim_ansr_withdraw_1), getString(R.string.aim_ansr_withdraw_2),
                        getString(R.string.aim_ansr_withdraw_3) };
                break;
            case 5:
                questions = new String[] {getString(R.string.aim_ques_invest_0),
                        getString(R.string.aim_ques_invest_1), getString(R.string.aim_ques_invest_2),
                        getString(R.string.aim_ques_invest_3), getString(R.string.aim_ques_invest_4),
                        getString(R.string.aim_ques_invest_5) };
                answers = new String[] {getString(R.string.aim_ansr_invest_0),
                        getString(R.string.aim_ansr_invest_1), getString(R.string.aim_ansr_invest_2),
                        getString(R.string.aim_ansr_invest_3), getString(R.string.aim_ansr_invest_4),
                        getString(R.string.aim_ansr_invest_5), };
                break;
            case 6:
                questions = new String[] {getString(R.string.aim_ques_benefit_0),
                        getString(R.string.aim_ques_benefit_1), getString(R.string.aim_ques_benefit_2),
                        getString(R.string.aim_ques_benefit_3), };
                answers = new String[] {getString(R.string.aim_ansr_benefit_0),
                        getString(R.string.aim_ansr_benefit_1), getString(R.string.aim_ansr_benefit_2),
                        getString(R.string.aim_ansr_benefit_3) };
                break;
            default:
                break;
        }
        
        // The adapter is set only after the arrays are filled, because it keeps no observers and
        // the list is never told of later changes.
        QuestionAdapter adapter = new QuestionAdapter();
        quesList.setAdapter(adapter);
    }
    
    @Override
    public void onClick(View v) {
        // Only the back button is handled here, and it returns RESULT_OK with no data.
        if (v.getId() == R.id.btn_ques2_back) {
            this.setResult(RESULT_OK);
            finish();
        }
    }
    
    /**
     * Serves the two arrays to the ExpandableListView. A group position indexes questions, the
     * same position indexes answers, and every group has exactly one child.
     */
    public class QuestionAdapter implements ExpandableListAdapter {
        
        /**
         * Observers are discarded, so the list is not notified if the arrays change after
         * setAdapter.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }
        
        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }
        
        @Override
        public int getGroupCount() {
            return questions.length;
        }
        
        @Override
        public int getChildrenCount(int groupPosition) {
            // There is one answer per question, so childPosition is always 0.
            return 1;
        }
        
        @Override
        public Object getGroup(int groupPosition) {
            return questions[groupPosition];
        }
        
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return answers[groupPosition];
        }
        
        @Override
        public long getGroupId(int groupPosition) {
            // Positions double as ids; hasStableIds holds because the arrays stay fixed once the
            // adapter is attached.
            return groupPosition;
        }
        
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }
        
        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Inflates the group row once and caches its TextView in the view's tag. A recycled
            // row reuses that holder and only has its text changed.
            QuestionViewHolder groupHolder = null;
            
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.aim_ques2_group_item, null);
                groupHolder = new QuestionViewHolder();
                groupHolder.textView = (TextView) convertView.findViewById(R.id.tv_group_ques);
                convertView.setTag(groupHolder);
            } else {
                groupHolder = (QuestionViewHolder) convertView.getTag();
            }
            
            groupHolder.textView.setText(questions[groupPosition]);
            return convertView;
        }
        
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            QuestionViewHolder childHolder;
            
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.aim_ques2_child_item, null);
                childHolder = new QuestionViewHolder();
                childHolder.textView = (TextView) convertView.findViewById(R.id.tv_ques2_ansr);
                convertView.setTag(childHolder);
            } else {
                childHolder = (QuestionViewHolder) convertView.getTag();
            }
            // The child shows the answer for its group. childPosition is not used because it is
            // always 0.
            childHolder.textView.setText(answers[groupPosition]);
            
            return convertView;
        }
        
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }
        
        @Override
        public boolean isEmpty() {
            return false;
        }
        
        @Override
        public void onGroupExpanded(int groupPosition) {
        }
        
        @Override
        public void onGroupCollapsed(int groupPosition) {
        }
        
        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }
        
        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }
        
        /**
         * Caches the single TextView of a group or child row, so findViewById runs only when a row
         * is inflated.
         */
        public class QuestionViewHolder {
            public TextView textView;
        }
        
        private TextView createTextView() {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, 64);
            TextView textView = new TextView(activity);
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            textView.setPadding(36, 0, 0, 0);
            textView.setTextSize(20);
            return textView;
        }
    }
}
