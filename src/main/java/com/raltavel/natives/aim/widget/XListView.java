/*
 * ListView with a pull-down header and a load-more footer. onTouchEvent tracks vertical drags
 * while the first row is at the top and resizes the header through setHeaderHeight; on release it
 * either starts a refresh or collapses the header. The footer starts loading when its text is
 * clicked or scrolling stops on the last row. refreshing and loadingMore block repeat calls to
 * XListViewListener until the caller ends them with stopRefresh or stopLoadMore, and a running
 * refresh also blocks load more.
 */
package com.raltavel.natives.aim.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 支持下拉刷新和加载更多的 ListView。
 * 头部：下拉超过一定高度后松开即刷新；尾部：点击或滚动到底部时加载更多。
 */
public class XListView extends ListView {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** 下拉阻尼 */
    private static final float PULL_RATIO = 1.8f;

    private XListViewListener listener;

    private LinearLayout headerView;
    private TextView headerHintText;
    private TextView headerTimeText;
    private int refreshHeight;
    private boolean pullRefreshEnable = true;
    private boolean refreshing = false;
    private float lastY = -1;

    private LinearLayout footerView;
    private TextView footerText;
    private boolean footerAdded = false;
    private boolean pullLoadEnable = true;
    private boolean loadingMore = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.listViewStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // The refresh threshold is 60 dp, e.g. 180 px at density 3.
        refreshHeight = (int) (60 * density);

        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        headerView.setPadding(0, 0, 0, (int) (8 * density));
        headerHintText = new TextView(context);
        headerHintText.setGravity(Gravity.CENTER);
        headerTimeText = new TextView(context);
        headerTimeText.setGravity(Gravity.CENTER);
        headerTimeText.setTextSize(12);
        headerTimeText.setVisibility(View.GONE);
        headerView.addView(headerHintText);
        headerView.addView(headerTimeText);
        // The header starts at height 0, so it is hidden, and it is shown only by changing this
        // height.
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Passing false makes the header row not selectable.
        addHeaderView(headerView, null, false);
        updateHeaderHint();

        // 文字放在容器里，隐藏文字即可让尾部高度为 0
        footerView = new LinearLayout(context);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        footerText.setPadding(0, padding, 0, padding);
        footerText.setText("查看更多");
        footerView.addView(footerText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        footerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });

        // Set on super; a later setOnScrollListener call replaces this listener, since the list
        // keeps only one.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer, so this is true when the footer row
                // itself is on screen.
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 尾部须在设置适配器之前加入
        if (!footerAdded) {
            footerAdded = true;
            // The flag keeps the footer from being added again when setAdapter is called a second
            // time.
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // GONE on the text collapses the footer to zero height while it stays in the list;
        // startLoadMore also checks the flag, so scrolling to the bottom does nothing.
        footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** 结束刷新，收起头部 */
    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            setHeaderHeight(0);
            updateHeaderHint();
        }
    }

    /** 结束加载更多 */
    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            footerText.setText("查看更多");
        }
    }

    /** 头部显示的最近刷新时间 */
    public void setRefreshTime(String time) {
        headerTimeText.setText("最近更新：" + time);
        headerTimeText.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // -1 marks no tracked drag, e.g. when a MOVE arrives without its DOWN; taking the
                // current y makes the first delta 0.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int headerHeight = headerView.getLayoutParams().height;
                // A pull can start the header only at the top of the list; once the header is
                // open, upward moves also shrink it.
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight > 0 || deltaY > 0)) {
                    // The damping shortens the pull, e.g. dragging 90 px adds 50 px of header;
                    // setHeaderHeight clamps the result at 0.
                    setHeaderHeight((int) (headerHeight + deltaY / PULL_RATIO));
                    updateHeaderHint();
                    setSelection(0);
                    // Returning true consumes the move, so the list itself does not scroll while
                    // the header is dragged.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullRefreshEnable && !refreshing && headerView.getLayoutParams().height > 0) {
                    // A release above the threshold snaps the header to exactly refreshHeight and
                    // calls onRefresh once, e.g. with a 180 px threshold a 200 px header refreshes
                    // and a 150 px one collapses.
                    if (headerView.getLayoutParams().height > refreshHeight) {
                        refreshing = true;
                        setHeaderHeight(refreshHeight);
                        updateHeaderHint();
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        // Refused while refreshing or already loading, so the footer click and the scroll trigger
        // cannot call onLoadMore twice.
        if (pullLoadEnable && !loadingMore && !refreshing) {
            loadingMore = true;
            footerText.setText("正在加载...");
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerView.getLayoutParams();
        lp.height = Math.max(height, 0);
        headerView.setLayoutParams(lp);
    }

    private void updateHeaderHint() {
        if (refreshing) {
            headerHintText.setText("正在刷新...");
        } else if (headerView.getLayoutParams().height > refreshHeight) {
            headerHintText.setText("松开刷新");
        } else {
            headerHintText.setText("下拉刷新");
        }
    }
}
