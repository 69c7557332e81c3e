// Replaces the IDE's framework class io.toro.coder.ui.dnd.CompositeDropAdapter (the IDE is not available).
package io.toro.coder.ui.dnd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Lets several drop adapters share the one drop target a control can have. Every adapter follows
 * the drag (so each keeps its own target, location and operation); the first one, in the given
 * order, whose validateDrop accepts the drag at each step gives the operation and feedback, and
 * receives the drop. (An adapter re-validates only when the target or location changes, so the
 * detail it leaves does not tell.)
 */
public class CompositeDropAdapter extends DropTargetAdapter {

    private final List<ViewerDropAdapter> adapters;
    private ViewerDropAdapter current;

    private CompositeDropAdapter(Collection<? extends ViewerDropAdapter> adapters) {
        this.adapters = new ArrayList<>(adapters);
    }

    /**
     * Adds drop support to the viewer, with the adapters behind it.
     */
    public static CompositeDropAdapter adapt(StructuredViewer viewer, int operations, Transfer[] transfers,
            Collection<? extends ViewerDropAdapter> adapters) {
        CompositeDropAdapter dropAdapter = new CompositeDropAdapter(adapters);
        viewer.addDropSupport(operations, transfers, dropAdapter);
        return dropAdapter;
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        follow(event, ViewerDropAdapter::dragEnter);
    }

    @Override
    public void dragOver(DropTargetEvent event) {
        follow(event, ViewerDropAdapter::dragOver);
    }

    @Override
    public void dragOperationChanged(DropTargetEvent event) {
        follow(event, ViewerDropAdapter::dragOperationChanged);
    }

    @Override
    public void dragLeave(DropTargetEvent event) {
        adapters.forEach(adapter -> adapter.dragLeave(event));
    }

    @Override
    public void dropAccept(DropTargetEvent event) {
        if (current == null) {
            event.detail = DND.DROP_NONE;
        } else {
            current.dropAccept(event);
        }
    }

    @Override
    public void drop(DropTargetEvent event) {
        if (current == null) {
            event.detail = DND.DROP_NONE;
        } else {
            current.drop(event);
        }
    }

    private void follow(DropTargetEvent event, BiConsumer<ViewerDropAdapter, DropTargetEvent> call) {
        int requested = event.detail;
        int requestedFeedback = event.feedback;
        int detail = DND.DROP_NONE;
        int feedback = -1;
        Object target = event.item == null ? null : event.item.getData();
        current = null;
        for (ViewerDropAdapter adapter : adapters) {
            event.detail = requested;
            event.feedback = requestedFeedback;
            call.accept(adapter, event);
            if (current == null && event.detail != DND.DROP_NONE
                    && adapter.validateDrop(target, requested, event.currentDataType)) {
                current = adapter;
                detail = event.detail;
                feedback = event.feedback;
            } else if (feedback == -1) {
                feedback = event.feedback;
            }
        }
        event.detail = detail;
        event.feedback = feedback == -1 ? requestedFeedback : feedback;
    }
}
