/*
 * A Message whose text body can be read and replaced.
 */
package unnamed;

public interface TextMessage extends Message {
   String getText();

   void setText(String text);
}
