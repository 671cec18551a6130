package unnamed;

public interface TextMessage extends DatedEntry {
   String getText();

   void setText(String text);
}
