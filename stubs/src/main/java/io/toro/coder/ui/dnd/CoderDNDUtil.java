// Replaces the IDE's framework class io.toro.coder.ui.dnd.CoderDNDUtil (the IDE is not available).
package io.toro.coder.ui.dnd;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Tests on drag and drop transfers and operations.
 */
public final class CoderDNDUtil {

    private CoderDNDUtil() {
    }

    public static boolean isLocalTransfer(TransferData transferType) {
        return LocalSelectionTransfer.getTransfer().isSupportedType(transferType);
    }

    public static boolean isFileTransfer(TransferData transferType) {
        return FileTransfer.getInstance().isSupportedType(transferType);
    }

    /**
     * A plain drag (DROP_DEFAULT) counts as a move.
     */
    public static boolean isDropMove(int operation) {
        return (operation & (DND.DROP_MOVE | DND.DROP_DEFAULT)) != 0;
    }

    public static boolean isDropCopy(int operation) {
        return (operation & DND.DROP_COPY) != 0;
    }
}
