/*
 * Validates cookie names typed into a table cell editor, returning null when a name is accepted or
 * an error message otherwise. Callers set the other names in the table and the name being edited
 * before validation. Checks run in order: blank, then duplicate, then forbidden characters, and
 * the first failure is returned.
 */
package io.toro.coder.httpclient.ui.cookie;

import com.google.common.base.Objects;

import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

@SuppressWarnings("all")
public class CookieNameValidator implements ICellEditorValidator {
  /**
   * Used with find(), so one matching character anywhere rejects the name: any non-ASCII
   * character, any of the listed separators, or any whitespace.
   */
  private final static Pattern PATTERN = Pattern.compile("[^\\x00-\\x7F]|\\(|\\)|<|>|@|,|;|:|\\\\|\"|/|\\[|\\]|\\?|\\=|\\{|\\}|\\t|\\n|\\r|\\f|\\s+");
  
  @Accessors(AccessorType.PUBLIC_SETTER)
  private Collection<String> otherCookies = CollectionLiterals.<String>emptyList();
  
  @Accessors(AccessorType.PUBLIC_SETTER)
  private String currentName;
  
  public String isValid(final Object value) {
    final String text = ((String) value);
    // A null value also lands here, since isBlank(null) is true.
    if (StringUtils.isBlank(text)) {
      return "Cannot be blank";
    }
    // The match is case-sensitive and ignores the cell's current name, so keeping a name unchanged
    // passes. With other names [a, b] and current name a, text a passes and text b is rejected.
    if (IterableExtensions.<String>exists(this.otherCookies, (String otherName) -> {
      return Boolean.valueOf((Objects.equal(text, otherName) && 
        (!Objects.equal(otherName, this.currentName))));
    })) {
      return "A cookie with that name already exists";
    }
    if (CookieNameValidator.PATTERN.matcher(text).find()) {
      StringConcatenation message = new StringConcatenation();
      message.append("Invalid cookie name, it can only contain US-ASCII characters except control characters (CTLs), ");
      message.newLine();
      message.append("spaces, or tabs. It also must not contain a separator character like the following: ( ) < > @ , ; : \\\\ \" /  [ ] ? = \'{\' \'}\'");
      message.newLine();
      return message.toString();
    }
    return null;
  }
  
  public void setOtherCookies(final Collection<String> otherCookies) {
    this.otherCookies = otherCookies;
  }
  
  public void setCurrentName(final String currentName) {
    this.currentName = currentName;
  }
}
