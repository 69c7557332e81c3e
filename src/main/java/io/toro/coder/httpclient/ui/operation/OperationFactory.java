/*
 * Builds undoable operations that add or delete entries in a list of name/value pairs, naming each
 * operation after the pair it touches. The private constructor keeps the class from being
 * instantiated.
 */
package io.toro.coder.httpclient.ui.operation;

import io.toro.coder.core.operation.BatchOperation;
import io.toro.coder.core.operation.ModifyListOperation;
import io.toro.coder.httpclient.request.pair.NameValuePair;

import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

public abstract class OperationFactory {

	private OperationFactory() {
	}

	public static IUndoableOperation createAddNameValuePair(List<NameValuePair> nameValuePairs, NameValuePair pair,
			int index) {
		// Inserts the pair at the given index in the list.
		return new ModifyListOperation("Add " + pair.getName(), nameValuePairs, pair, index);
	}

	public static IUndoableOperation createDeleteNameValuePair(List<NameValuePair> nameValuePairs,
			List<NameValuePair> pairs) {
		// One delete operation per pair is grouped into a single batch labelled Delete; an empty
		// pairs list builds a batch with no operations.
		BatchOperation.BatchOperationBuilder opBuilder = new BatchOperation.BatchOperationBuilder("Delete");
		pairs.forEach(pair -> {
			opBuilder.addOperation(new ModifyListOperation("Delete " + pair.getName(), nameValuePairs, pair, false));
		});
		return opBuilder.build();
	}

}
