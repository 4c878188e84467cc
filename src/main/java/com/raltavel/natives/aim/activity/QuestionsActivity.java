/*
 * Shows a fixed FAQ list. doEvent loads 28 question strings in seven groups into questions.
 * QuestionAdapter renders each string as a row and adds a group heading on the first row of each
 * group. Tapping a row opens AimAnsrActivity with the row position as the "index" extra. The
 * adapter reads the same list the activity fills, and the back button returns RESULT_OK and closes
 * the screen.
 */
package com.raltavel.natives.aim.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.natives.aim.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 常见问题列表
 */
public class QuestionsActivity extends BaseActivity {
    /**
     * Held so the inner click listener and the adapter can use the activity as the Context for the
     * intent and the inflater.
     */
    private BaseActivity thisActivity;
    private ListView questionList;
    /**
     * Row order here is a contract: its indexes decide both the heading positions in getView and
     * the "index" sent to the answer screen.
     */
    private List<String> questions = new ArrayList<String>();
    private QuestionAdapter adapter;

    @Override
    public void initLayout() {
        thisActivity = this;
        setContentView(R.layout.aim_activity_questions);
    }

    @Override
    public void initViews() {
        questionList = (ListView) findViewById(R.id.lv_questions);
        findViewById(R.id.btn_ques_back).setOnClickListener(this);
    }

    @Override
    public void doEvent() {
        // Groups are added in order, and their sizes (6, 2, 2, 4, 4, 6, 4) decide where each
        // heading falls. Account takes rows 0-5, so passwords start at 6, cards at 8, charge at
        // 10, withdraw at 14, invest at 18 and benefit at 24, for 28 rows in all. Adding or
        // removing a question shifts every later heading case and every later answer index. Each
        // call appends another full set of 28.
        questions.add(getString(R.string.aim_ques_account_0));
        questions.add(getString(R.string.aim_ques_account_1));
        questions.add(getString(R.string.aim_ques_account_2));
        questions.add(getString(R.string.aim_ques_account_3));
        questions.add(getString(R.string.aim_ques_account_4));
        questions.add(getString(R.string.aim_ques_account_5));

        questions.add(getString(R.string.aim_ques_psw_0));
        questions.add(getString(R.string.aim_ques_psw_1));

        questions.add(getString(R.string.aim_ques_card_0));
        questions.add(getString(R.string.aim_ques_card_1));

        questions.add(getString(R.string.aim_ques_charge_0));
        questions.add(getString(R.string.aim_ques_charge_1));
        questions.add(getString(R.string.aim_ques_charge_2));
        questions.add(getString(R.string.aim_ques_charge_3));

        questions.add(getString(R.string.aim_ques_withdraw_0));
        questions.add(getString(R.string.aim_ques_withdraw_1));
        questions.add(getString(R.string.aim_ques_withdraw_2));
        questions.add(getString(R.string.aim_ques_withdraw_3));

        questions.add(getString(R.string.aim_ques_invest_0));
        questions.add(getString(R.string.aim_ques_invest_1));
        questions.add(getString(R.string.aim_ques_invest_2));
        questions.add(getString(R.string.aim_ques_invest_3));
        questions.add(getString(R.string.aim_ques_invest_4));
        questions.add(getString(R.string.aim_ques_invest_5));

        questions.add(getString(R.string.aim_ques_benefit_0));
        questions.add(getString(R.string.aim_ques_benefit_1));
        questions.add(getString(R.string.aim_ques_benefit_2));
        questions.add(getString(R.string.aim_ques_benefit_3));

        // The adapter is attached only after the list is complete, since getCount reads
        // questions.size() directly.
        adapter = new QuestionAdapter();
        questionList.setAdapter(adapter);
        questionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(thisActivity,AimAnsrActivity.class);
                // The answer screen receives only the position, so it must use the same 0-27
                // ordering to pick the matching answer.
                intent.putExtra("index",position);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.btn_ques_back) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Renders questions by position and reuses the position as the item id.
     */
    public class QuestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int position) {
            return questions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A fresh row is inflated only when no recycled view is passed in. Its two TextViews
            // are cached in a ViewHolder on the tag, so later calls skip findViewById.
            if(convertView == null) {
                convertView = LayoutInflater.from(thisActivity).inflate(R.layout.aim_question_item,null);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.tv_question_title);
                viewHolder.descView = (TextView) convertView.findViewById(R.id.tv_question_desc);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Only the first index of each group shows a heading: position 6 shows the password
            // heading, while position 7 does not. The default case must hide the title, because a
            // recycled row that last showed a heading would otherwise keep it.
            switch (position) {
                case 0:
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(getString(R.string.aim_ques_account_title));
                break;
                case 6:
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(getString(R.string.aim_ques_psw_title));
                break;
                case 8:
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(getString(R.string.aim_ques_card_title));
                break;
                case 10:
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(getString(R.string.aim_ques_charge_title));
                break;
                case 14:
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(getString(R.string.aim_ques_withdraw_title));
                break;
                case 18:
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(getString(R.string.aim_ques_invest_title));
                break;
                case 24:
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(getString(R.string.aim_ques_benefit_title));
                break;
                default:
                    viewHolder.titleView.setVisibility(View.GONE);
                break;
            }
            // The question text is set on every call, whether the row is new or recycled.
            viewHolder.descView.setText(questions.get(position));

            return convertView;
        }

        /**
         * Holds the heading and question views of one row and is stored as that row's tag.
         */
        public class ViewHolder {
            public TextView titleView;
            public TextView descView;
        }
    }
}
