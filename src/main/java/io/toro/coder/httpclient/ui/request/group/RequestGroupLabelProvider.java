/*
 * Builds the styled tree labels for request groups and HTTP requests. A group shows its name and,
 * when it holds requests, a gray count. A request shows its HTTP method in bold, coloured for four
 * methods, followed by its name and URL. The property names given to the base class include the
 * name, httpMethod and url these labels read.
 */
package io.toro.coder.httpclient.ui.request.group;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.group.RequestGroup;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.databind.ModelLabelProvider;
import io.toro.coder.ui.util.CoderStyler;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Color;

/**
 * {@link RequestGroupLabelProvider} is the label provider for
 * {@link RequestGroup} elements.
 * <p>
 */
public class RequestGroupLabelProvider extends ModelLabelProvider
    implements DelegatingStyledCellLabelProvider.IStyledLabelProvider
{
    public RequestGroupLabelProvider()
    {
        super( ImmutableSet.of( "name", "description", "httpMethod", "url" ) );
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.
     * IStyledLabelProvider#getStyledText(java.lang.Object)
     */
    @Override
    public StyledString getStyledText( Object element )
    {
        StyledString styledText = new StyledString();
        if( element instanceof RequestGroup )
        {
            RequestGroup requestGroup = ( RequestGroup )element;
            styledText.append( requestGroup.getName() );
            // The count is left off for an empty group. A group named Orders with three requests
            // reads Orders (3 requests), while an empty one reads just Orders.
            if( !requestGroup.getRequests().isEmpty() )
            {
                styledText.append( " (" + requestGroup.getRequests().size() + " requests)", CoderStyler
                    .getGrayStyler() );
            }
        }
        else if( element instanceof HttpRequest )
        {
            HttpRequest request = ( HttpRequest )element;
            HttpRequest.HttpMethod method = request.getHttpMethod();

            Color methodColor = null;
            // Only GET, POST, PUT and DELETE get a colour. Any other method leaves methodColor
            // null and falls through to the bold-only branch below.
            switch( method )
            {
                case GET:
                    methodColor = CoderUIPlugin.getColor( "COLOR_TORO_LIGHT_GREEN" );
                    break;
                case POST:
                    methodColor = CoderUIPlugin.getColor( "COLOR_TORO_LIGHT_MUSTARD" );
                    break;
                case PUT:
                    methodColor = CoderUIPlugin.getColor( "COLOR_TORO_CYAN" );
                    break;
                case DELETE:
                    methodColor = CoderUIPlugin.getColor( "COLOR_TORO_LIGHT_RED" );
                    break;
                default:
                    break;
            }

            if( methodColor != null )
            {
                styledText.append(
                    method.toString(),
                    CoderStyler.makeCompositeStyler( new StyledString.Styler[] { CoderStyler.getBoldStyler(),
                        CoderStyler.getColorStyler( methodColor ) } ) );
            }
            else
            {
                styledText.append( method.toString(), CoderStyler.getBoldStyler() );
            }

            // The name takes precedence. With both set, for example POST with name Create and URL
            // /users, the label is POST Create (/users) with the URL in gray. With only a URL, the
            // URL follows the method in the default style. With neither, only the method remains.
            if( StringUtils.isNotBlank( request.getName() ) )
            {
                styledText.append( " " + request.getName() );

                if( StringUtils.isNotBlank( request.getUrl() ) )
                {
                    styledText.append( " (" + request.getUrl() + ")", CoderStyler.getGrayStyler() );
                }
            }
            else if( StringUtils.isNotBlank( request.getUrl() ) )
            {
                styledText.append( " " + request.getUrl() );
            }
        }
        // Elements that are neither groups nor requests get an empty string.
        return styledText;
    }

}
