package unnamed;

public interface ChatInput extends DatedEntry {
   String getLabel();

   void setLabel(String label);
}
