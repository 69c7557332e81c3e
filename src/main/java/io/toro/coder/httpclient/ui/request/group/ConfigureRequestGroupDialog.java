/*
 * Shows a resizable dialog for a request group's name and Markdown description, and writes the
 * edited values back into the given RequestGroup only when the user presses Save. Both static
 * entry points copy the group's values into the dialog's fields, open the dialog, and on OK copy
 * the fields back. While the dialog is open, widget listeners keep those fields current, so no
 * widget is read after it closes. A blank name shows an error decoration and disables Save. This
 * class name serves as the settings id and the HTTP client UI plugin as the plugin handed to
 * PersistedDialog.
 */
package io.toro.coder.httpclient.ui.request.group;

import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.httpclient.ui.HttpClientUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.markdown.MarkdownViewer;
import io.toro.coder.ui.markdown.MarkdownViewerToolBar;
import io.toro.coder.ui.util.DocumentListener;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * {@link ConfigureRequestGroupDialog} allows the user to edit or add HTTP request groups.
 *
 */
public class ConfigureRequestGroupDialog extends PersistedDialog
{
    /**
     * Window text applied in configureShell. The factory methods assign it before open(), because
     * open() creates the shell and would otherwise show null.
     */
    private String title;
    /**
     * Working copy of the group's name. It is seeded from the group, overwritten on each edit of
     * the name field, and copied back only on OK.
     */
    private String name;
    /**
     * Working copy of the description, kept in step with the Markdown viewer's document and copied
     * back only on OK.
     */
    private String description;

    /**
     * Private so the dialog is built only through editRequestGroup or addRequestGroup, which fill
     * in title, name and description before opening.
     */
    private ConfigureRequestGroupDialog( final Shell parentShell )
    {
        super( parentShell );
    }

    /**
     * On Save the group is changed in place and returned; on Cancel or close it is left untouched
     * and the result is empty. Nothing is persisted here.
     */
    public static Optional<RequestGroup> editRequestGroup( final Shell parentShell, final RequestGroup requestGroup )
    {
        ConfigureRequestGroupDialog dlg = new ConfigureRequestGroupDialog( parentShell );
        dlg.title = "Edit Request Group";
        dlg.name = requestGroup.getName();
        dlg.description = requestGroup.getDescription();

        if( dlg.open() == IDialogConstants.OK_ID )
        {
            requestGroup.setName( dlg.name );
            requestGroup.setDescription( dlg.description );
            return Optional.of( requestGroup );
        }
        return Optional.empty();
    }

    /**
     * Same flow as editRequestGroup, differing only in the window title. The group passed in
     * supplies the initial field values.
     */
    public static Optional<RequestGroup> addRequestGroup( final Shell parentShell, final RequestGroup requestGroup )
    {
        ConfigureRequestGroupDialog dlg = new ConfigureRequestGroupDialog( parentShell );
        dlg.title = "Add Request Group";
        dlg.name = requestGroup.getName();
        dlg.description = requestGroup.getDescription();

        if( dlg.open() == IDialogConstants.OK_ID )
        {
            requestGroup.setName( dlg.name );
            requestGroup.setDescription( dlg.description );
            return Optional.of( requestGroup );
        }
        return Optional.empty();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell( Shell newShell )
    {
        super.configureShell( newShell );
        newShell.setText( title );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.
     * Composite)
     */
    @Override
    protected Control createDialogArea( Composite parent )
    {
        // The fields sit in their own two-column composite inside the base dialog area, with
        // labels in the first column and editors in the second.
        Composite area = new Composite( ( Composite )super.createDialogArea( parent ), SWT.NONE );
        GridLayoutFactory.fillDefaults().numColumns( 2 ).applyTo( area );
        GridDataFactory.fillDefaults().grab( true, true ).applyTo( area );

        LabelBuilder.newLabel( area, "Name:" );

        Text nameText = TextBuilder.newText( area, SWT.BORDER )
            .text( name )
            .modifyListener( ( e ) -> {
                name = ( ( Text )e.widget ).getText();
            } )
            .layoutData( GridDataFactory.swtDefaults().align( SWT.FILL, SWT.CENTER ).grab( true, false ).create() )
            .build();

        // The decoration starts hidden, so it appears only after an edit leaves the name blank.
        ControlDecoration nameDecoration = new ControlDecoration( nameText, SWT.TOP | SWT.LEFT );
        nameDecoration.setImage( CoderUIPlugin.getImage( Images.ERROR_OVERLAY ) );
        nameDecoration.setDescriptionText( "Name cannot be blank" );
        nameDecoration.hide();
        // Added after the builder's listener and after the initial text is set. It reads the name
        // field rather than the widget, so it relies on that listener having run first. A name of
        // only spaces counts as blank and disables Save.
        nameText.addModifyListener( ( e ) -> {
            if( StringUtils.isBlank( name ) )
            {
                nameDecoration.show();
                getButton( OK ).setEnabled( false );
            }
            else
            {
                nameDecoration.hide();
                getButton( OK ).setEnabled( true );
            }
        } );

        LabelBuilder.newLabel( area, "Description:" );

        MarkdownViewer descriptionViewer = new MarkdownViewer(
            area,
            MarkdownViewer.Layout.SOURCE_PREVIEW,
            SWT.BORDER );
        // Takes column two and spans two rows. The toolbar created next therefore lands in column
        // one of the third row, under the Description label and aligned to the right against the
        // viewer.
        GridDataFactory.fillDefaults().grab( true, true ).span( 1, 2 ).applyTo( descriptionViewer );
        descriptionViewer.setMarkdown( description );
        // Attached after setMarkdown, so the field is already seeded; each later change replaces
        // it with the full Markdown source.
        descriptionViewer.getDocument().addDocumentListener( ( DocumentListener )( e ) -> {
            this.description = e.getDocument().get();
        } );

        MarkdownViewerToolBar toolBar = new MarkdownViewerToolBar( area, SWT.VERTICAL );
        GridDataFactory.swtDefaults().align( SWT.END, SWT.TOP ).applyTo( toolBar );
        toolBar.setMarkdownViewer( descriptionViewer );

        return area;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.
     * widgets.Composite)
     */
    @Override
    protected void createButtonsForButtonBar( Composite parent )
    {
        // Save carries OK_ID, the button that name validation enables and disables and the id the
        // factory methods check for.
        createButton( parent, IDialogConstants.OK_ID, "Save", true );
        createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false );
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.dialogs.TrayDialog#isResizable()
     */
    @Override
    protected boolean isResizable()
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see io.toro.coder.ui.dialog.PersistedDialog#getSettingsId()
     */
    @Override
    protected String getSettingsId()
    {
        // The add and edit variants return the same id, so both share one set of persisted dialog
        // settings.
        return ConfigureRequestGroupDialog.class.getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see io.toro.coder.ui.dialog.PersistedDialog#getPlugin()
     */
    @Override
    protected AbstractUIPlugin getPlugin()
    {
        return HttpClientUIPlugin.getInstance();
    }

    /**
     * Default size handed to PersistedDialog, in pixels: 400 wide by 400 high.
     */
    @Override
    protected Point getDefaultDialogSizeSetting()
    {
        return new Point( 400, 400 );
    }

}
