/*
 * Shows suggested profiles as a three-column grid of cards, using the recycler view, entity list,
 * handler, image loader and view factory inherited from FirstPageFragment. Each card shows a name,
 * an age with a "岁" suffix and a portrait. Tapping a portrait posts message 3 to the inherited
 * handler with the card position as arg1. Binding the second-to-last card schedules message 11 on
 * that handler.
 */
package making.mf.com.momo.fragment.feed;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import making.mf.com.build.data.entity.InfoEntity;
import making.mf.com.momo.R;

/**
 * 优选推荐卡片
 */

public class SuggestGridFragment extends FirstPageFragment {

    @Override
    protected void initRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Positions 0 to 2 fill the first row of the three-column grid, so only later rows
                // get the 6dp top gap.
                if (parent.getChildAdapterPosition(view) > 2) {
                    outRect.top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
                }
                // Positions 0, 3, 6 and so on start a row and get a 6dp left gap. With every card
                // also getting a 6dp right gap, columns end up 6dp apart and 6dp from both edges.
                if (parent.getChildAdapterPosition(view) % 3 == 0){
                    outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
                }
                outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            }
        });
        adapter = new CardAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void checkWelcome() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private class CardViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView, ageView;
        public ImageView bgView;

        public CardViewHolder(){
            // Inflated without a parent, so the card is created and bound without reference to the
            // RecyclerView passed to onCreateViewHolder.
            super(LayoutInflater.from(getActivity()).inflate(R.layout.layout_card_suggest, null));
            nameView = itemView.findViewById(R.id.tv_card_name);
            ageView = itemView.findViewById(R.id.tv_card_des);
            bgView = itemView.findViewById(R.id.iv_card_bg);
        }

        public void bind(int position){
            InfoEntity entity = entities.get(position);
            nameView.setText(entity.getName());
            ageView.setText(entity.getAge() + "岁");
            loadImage(entity.getPortrait(), R.drawable.bg_default_photo, 300, bgView);

            bgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the position captured at bind time, passed as arg1 with arg2 left at 0.
                    handler.obtainMessage(3, position, 0).sendToTarget();
                }
            });
        }

    }

    private class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {
        @Override
        public int getItemCount() {
            // A null list reports zero items, so no holder binds before the entities are set.
            return entities != null ? entities.size() : 0;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CardViewHolder();
        }

        @Override
        public void onViewRecycled(CardViewHolder holder) {

        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, final int position){
            holder.bind(position);
            // Matches one exact position. With 10 entities it fires when position 8 binds. With a
            // single entity the target is -1, so it never fires. The hasMessages check keeps
            // repeated binds within 100 ms from queuing duplicates.
            if (position == entities.size() - 2)
                if (!handler.hasMessages(11))
                    handler.sendEmptyMessageDelayed(11, 100);
        }
    }

}
