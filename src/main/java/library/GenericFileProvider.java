/*
 * A subclass of FileProvider with no added behaviour.
 */
package library;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
