// Stand-in for com.mindorks.placeholderview.SwipePlaceHolderView (PlaceHolderView, not available here): a
// stack of swipe cards. Each card is a plain object whose class carries the annotations: addView(card)
// inflates its @Layout, binds its @View fields by id, sets its @Position field and calls its @Resolve
// methods (by reflection). The top card is swiped by dragging it sideways past a third of its width, or by
// doSwipe; it then leaves the stack and its @SwipeIn (to the right) or @SwipeOut (to the left) methods run.
package com.mindorks.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.Position;
import com.mindorks.placeholderview.annotations.Resolve;
import com.mindorks.placeholderview.annotations.swipe.SwipeCancelState;
import com.mindorks.placeholderview.annotations.swipe.SwipeIn;
import com.mindorks.placeholderview.annotations.swipe.SwipeInState;
import com.mindorks.placeholderview.annotations.swipe.SwipeOut;
import com.mindorks.placeholderview.annotations.swipe.SwipeOutState;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class SwipePlaceHolderView extends FrameLayout {
    private static final long SWIPE_ANIMATION_MS = 200;

    private static final int STATE_NONE = 0;
    private static final int STATE_IN = 1;
    private static final int STATE_OUT = 2;

    /** The cards still in the stack, the top one first. */
    private final List<Object> resolvers = new ArrayList<>();
    /** The shown cards' views, by card. */
    private final Map<Object, Card> cards = new IdentityHashMap<>();

    private final SwipeViewBuilder builder = new SwipeViewBuilder(this);
    private int displayViewCount = 20;
    private SwipeDecor decor = new SwipeDecor();

    public SwipePlaceHolderView(Context context) {
        super(context);
    }

    public SwipePlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipePlaceHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwipeViewBuilder getBuilder() {
        return builder;
    }

    void setDisplayViewCount(int displayViewCount) {
        this.displayViewCount = displayViewCount;
        refreshStack();
    }

    void setSwipeDecor(SwipeDecor decor) {
        this.decor = decor;
        for (Card card : cards.values()) {
            card.root.setLayoutParams(cardLayoutParams());
        }
        refreshStack();
    }

    /** Puts the card at the bottom of the stack. */
    public SwipePlaceHolderView addView(Object resolver) {
        setPosition(resolver, resolvers.size());
        resolvers.add(resolver);
        refreshStack();
        return this;
    }

    /** The cards still in the stack, the top one first. */
    public List<Object> getAllResolvers() {
        return new ArrayList<>(resolvers);
    }

    /** Swipes the top card in (true) or out (false). */
    public void doSwipe(boolean isSwipeIn) {
        if (resolvers.isEmpty()) return;
        Object top = resolvers.get(0);
        Card card = cards.get(top);
        if (card == null) return;
        swipeAway(card, isSwipeIn);
    }

    /** Drops every card. */
    @Override
    public void removeAllViews() {
        for (Card card : cards.values()) {
            card.root.animate().cancel();
        }
        resolvers.clear();
        cards.clear();
        super.removeAllViews();
    }

    /** Shows the first displayViewCount cards, each lower one scaled down, and lets the top one be dragged. */
    private void refreshStack() {
        int count = Math.min(displayViewCount, resolvers.size());
        for (int i = 0; i < resolvers.size(); i++) {
            Object resolver = resolvers.get(i);
            Card card = cards.get(resolver);
            if (i >= count) {
                if (card != null) {
                    cards.remove(resolver);
                    super.removeView(card.root);
                }
                continue;
            }
            if (card == null) {
                card = makeCard(resolver);
                cards.put(resolver, card);
                // a card shown later lies below the ones already shown
                super.addView(card.root, 0, cardLayoutParams());
            }
            float scale = 1f - i * decor.getRelativeScale();
            card.root.setScaleX(scale);
            card.root.setScaleY(scale);
            card.root.setOnTouchListener(i == 0 ? new DragListener(card) : null);
        }
    }

    private LayoutParams cardLayoutParams() {
        LayoutParams params = new LayoutParams(decor.getViewWidth(), decor.getViewHeight(), decor.getViewGravity());
        params.topMargin = decor.getPaddingTop();
        return params;
    }

    private Card makeCard(Object resolver) {
        Class<?> type = resolver.getClass();
        Layout layout = type.getAnnotation(Layout.class);
        if (layout == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Layout");
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        FrameLayout root = new FrameLayout(getContext());
        View content = inflater.inflate(layout.value(), root, false);
        root.addView(content);

        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                com.mindorks.placeholderview.annotations.View bind =
                        field.getAnnotation(com.mindorks.placeholderview.annotations.View.class);
                if (bind != null) {
                    setField(field, resolver, content.findViewById(bind.value()));
                }
            }
        }

        View inMsg = inflateMessage(inflater, root, decor.getSwipeInMsgLayoutId());
        View outMsg = inflateMessage(inflater, root, decor.getSwipeOutMsgLayoutId());
        Card card = new Card(resolver, root, inMsg, outMsg);
        invokeAnnotated(resolver, Resolve.class);
        return card;
    }

    private static View inflateMessage(LayoutInflater inflater, FrameLayout root, int layoutId) {
        if (layoutId == 0) return null;
        View message = inflater.inflate(layoutId, root, false);
        message.setVisibility(View.GONE);
        root.addView(message);
        return message;
    }

    /** Animates the card off to the right (in) or left (out), then drops it and calls its swipe methods. */
    private void swipeAway(final Card card, final boolean isSwipeIn) {
        resolvers.remove(card.resolver);
        cards.remove(card.resolver);
        card.root.setOnTouchListener(null);
        card.showState(isSwipeIn ? STATE_IN : STATE_OUT);
        float distance = getWidth() + card.root.getWidth();
        card.root.animate()
                .translationX(isSwipeIn ? distance : -distance)
                .setDuration(SWIPE_ANIMATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(card.root);
                        invokeAnnotated(card.resolver, isSwipeIn ? SwipeIn.class : SwipeOut.class);
                    }
                })
                .start();
        refreshStack();
    }

    private static void setPosition(Object resolver, int position) {
        for (Class<?> c = resolver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Position.class)) {
                    setField(field, resolver, position);
                }
            }
        }
    }

    private static void setField(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot set " + field, e);
        }
    }

    private static void invokeAnnotated(Object resolver, Class<? extends Annotation> annotation) {
        for (Class<?> c = resolver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotation)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(resolver);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("cannot call " + method, e);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                        if (cause instanceof Error) throw (Error) cause;
                        throw new IllegalStateException(cause);
                    }
                }
            }
        }
    }

    /** A shown card: its object, its view and the message views over it. */
    private static final class Card {
        final Object resolver;
        final FrameLayout root;
        final View inMsg;
        final View outMsg;
        int state = STATE_NONE;

        Card(Object resolver, FrameLayout root, View inMsg, View outMsg) {
            this.resolver = resolver;
            this.root = root;
            this.inMsg = inMsg;
            this.outMsg = outMsg;
        }

        void showState(int state) {
            this.state = state;
            if (inMsg != null) inMsg.setVisibility(state == STATE_IN ? View.VISIBLE : View.GONE);
            if (outMsg != null) outMsg.setVisibility(state == STATE_OUT ? View.VISIBLE : View.GONE);
        }
    }

    /** Drags the top card; past a third of its width to either side and let go, it is swiped that way. */
    private final class DragListener implements OnTouchListener {
        private final Card card;
        private float downX;
        private float downY;

        DragListener(Card card) {
            this.card = card;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    v.animate().cancel();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = event.getRawX() - downX;
                    // A drag here only moves the card and never tilts it, unlike the
                    // PlaceHolderView library, which rotates the dragged card by the swipe
                    // rotation angle set on its SwipeDecor.
                    v.setTranslationX(dx);
                    v.setTranslationY(event.getRawY() - downY);
                    float threshold = v.getWidth() / 3f;
                    int state = dx > threshold ? STATE_IN : dx < -threshold ? STATE_OUT : STATE_NONE;
                    if (state != card.state) {
                        card.showState(state);
                        invokeAnnotated(card.resolver, state == STATE_IN ? SwipeInState.class
                                : state == STATE_OUT ? SwipeOutState.class : SwipeCancelState.class);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && card.state != STATE_NONE) {
                        swipeAway(card, card.state == STATE_IN);
                    } else {
                        boolean wasInZone = card.state != STATE_NONE;
                        card.showState(STATE_NONE);
                        v.animate().translationX(0).translationY(0).setDuration(SWIPE_ANIMATION_MS).start();
                        if (wasInZone) invokeAnnotated(card.resolver, SwipeCancelState.class);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
