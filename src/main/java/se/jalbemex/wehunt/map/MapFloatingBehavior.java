package se.jalbemex.wehunt.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.jalbemex.wehunt.R;

public class MapFloatingBehavior extends CoordinatorLayout.Behavior {

    public final int bottomInset;
    public final int verticalGap;


    public MapFloatingBehavior(@NotNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        bottomInset = 1000;
        verticalGap = 0;
    }

    @Override
    public boolean layoutDependsOn(@NotNull CoordinatorLayout parent, @NotNull View child, @NotNull View dependency) {
        return  dependency.getId() == R.id.mapContainer;
    }

    @Override
    public boolean onDependentViewChanged(@NotNull CoordinatorLayout parent, @NotNull View child, @NotNull View dependency) {

        // Example: parent height 2400 and child height 120 put the line at 1400. A dependency at Y
        // 900 sets the child to 1400 - 120 = 1280, and one at Y 1800 sets it to 1680.
        if(dependency.getY() < parent.getHeight() - bottomInset) {
            child.setY(parent.getHeight() - bottomInset - (child.getHeight() + verticalGap));
        } else {
            child.setY(dependency.getY() - (child.getHeight() + verticalGap));
        }
        return false;
    }
}
