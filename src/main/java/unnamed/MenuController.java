/*
 * Drives a byte-encoded menu: loadMenuData fills the screen and item tables once, handleInput
 * moves a cursor over the current screen's slots and runs the selected item's action, and moveTo,
 * setScreen and undoLink switch screens. Each screen can store a return link (screen in byte 1,
 * cursor in byte 2) that saveLink and linkItem write and undoLink consumes. Switching screens
 * frees the text-input handles of the old screen's editable items and allocates new ones for the
 * new screen. openDialog reuses one shared dialog screen and item to show messages.
 */
package unnamed;

import com.ixtatec.FourWheelX3D.FourWheelX3D;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Menu built from /menu.raw. Screens hold header bytes with item indices from offset 12 on. Items
 * hold a label string id at 3, flags at 5..7, a text handle at 8, and an action and extra byte at
 * 9..10.
 */
public class MenuController {
	/**
	 * Both stay -1 until set elsewhere; openDialog indexes the tables with them directly.
	 */
	public static int dialogScreen = -1;
	public static int dialogItem = -1;
	private byte[][] screens;
	private byte[][] items;
	
	public int screen;
	public int cursor;
	public int panelWidth;
	public int panelHeight;
	public int doneMask;
	
	/**
	 * Bits gathered here move into doneMask when the dialog item is fired, see commitPending.
	 */
	public int doneBits = 0;
  
	public MenuController(int panelWidth, int panelHeight)
	{
		// Cursor values are byte offsets into the screen array; 12 is the offset of the first
		// slot.
		screen = 9;
		cursor = 12;
		
		this.panelWidth = panelWidth;
		this.panelHeight = panelHeight;
	}
  
	public final void loadMenuData()
	{
		// Loads only once, since later calls find the tables set. Read errors are swallowed,
		// leaving any entries not yet read null.
		if ((screens == null) && (items == null)) {
			InputStream localInputStream = FourWheelX3D.instance.getClass().getResourceAsStream("/menu.raw");
			DataInputStream localDataInputStream = new DataInputStream(localInputStream); try {
				
				screens = new byte[37][];
				items = new byte[170][];
				
				int i1 = 0;
				int i2 = 0;
				
				i1 = localDataInputStream.readByte() & 0xFF;
				for (int i3 = 0; i3 < i1; i3++) {
					i2 = localDataInputStream.readByte() & 0xFF;
					// Read as a signed byte, so screen indices must lie in 0..36 to fit the table.
					int i4 = localDataInputStream.readByte();
					
					// Record length i2 covers the index byte plus i2-1 payload bytes, and the
					// array adds four header bytes: i2 = 20 gives 23 bytes with payload at 4..22.
					screens[i4] = new byte[i2 + 3];
			  
					screens[i4][0] = ((byte)i4);
					// Bytes 1 and 2 are the return link, empty (-1) until saveLink or linkItem
					// sets them.
					screens[i4][1] = -1;
					screens[i4][2] = -1;
					screens[i4][3] = ((byte)(screens[i4].length - 1));
			  
					localDataInputStream.readFully(screens[i4], 4, i2 - 1);
				}
				for (i1 = 0; i1 < 170; i1++) {
					i2 = localDataInputStream.readByte() & 0xFF;
					
					// Items get two leading bytes before the i2 bytes read from the file, so file
					// byte k lands at offset k+2.
					items[i1] = new byte[i2 + 2];
					items[i1][0] = 0;
					items[i1][1] = 2;
			
					localDataInputStream.readFully(items[i1], 2, i2);
				}
			} catch (Exception localException) { }
			finally {
				try { localDataInputStream.close(); } catch (Exception localException) { }
			}
		}
	}
  
	public final byte[] getItem(byte paramByte) {
		// Masking lets ids 128..169, which are stored as negative bytes, index correctly: byte
		// -100 gives item 156.
		return items[(paramByte & 0xFF)];
	}
	
	public final byte[] getItemAt(int paramInt) {
		return items[paramInt];
	}
	
	public final byte[] getScreen(int paramInt) {
		return screens[paramInt];
	}
  
	public void handleInput(KeyState paramInputState)
	{
		// While the current item is an editable text field (action 2), keys also go to its text
		// input.
		byte[] tmp = currentItem();
		if (isTextField(tmp)) {
			GameMain.updateTextInput(tmp[8], paramInputState);
		}
	
		byte[] screenData = currentScreen();
	
		int oldItem = screenData[cursor] & 0xFF;
	
    
		int selectionDir = 0;
		// Left and right keys move the cursor only when the item is not a text field; held codes
		// 4096 and 8192 move it regardless.
		boolean canScrollHorz = !isTextField(currentItem());
		if (((canScrollHorz && paramInputState.isPressed(3)) || paramInputState.isHeld(4096))) {
			selectionDir = -1;
		} else if (((canScrollHorz && paramInputState.isPressed(4)) || paramInputState.isHeld(8192))) {
			selectionDir = 1; 
		}
		if (selectionDir != 0) {
			int start = cursor;
			// step until a selectable item is reached or the cursor is back where it started
			do {
				cursor += selectionDir;
				// wrapAngle receives the slot range 12..length-1 as its bounds.
				cursor = ((byte)GameMain.wrapAngle(cursor, 12, 
						screenData.length - 1));
			} while (((getLabelIdOf(screenData[cursor] & 0xFF) == 2) || 
					(currentItem()[5] == 0) || 
					(currentItem()[6] == 0) || 
					(currentItem()[7] != 0)) && 
					(start != cursor));
			
	
			// Focus hooks run only if the cursor actually landed on another slot.
			if (start != cursor) {
				focusChanged(oldItem, screenData[cursor] & 0xFF);
			}
		}
		else
			if (paramInputState.isPressed(7) && (canScrollHorz || !paramInputState.isHeld(32))) {
				byte[] item;
				// Finishes a pending openDialog only when this item's id matches dialogItem.
				commitPending((item = currentItem())[2] & 0xFF);
				if (hasAction(item))
				{
					int action = item[9] & 0xFF;
					// Byte 10 is optional; without it the extra value is 0.
					int extra = 0;
					if (item.length > 10) {
						extra = item[10] & 0xFF;
					}
					dispatch(action, extra);
				}
			} else if (paramInputState.isPressed(8)) {
				// Key 8 runs the screen's own action from screen bytes 8 and 9, not the item's.
				activateCurrent();
			}
	}
  
	public final byte[] currentScreen() { return screens[screen]; }
  
	public final byte[] currentItem() {
		return items[(screens[screen][cursor] & 0xFF)];
	}
	
	public final void setScreen(int i) {
		// Unlike moveTo, this saves no return link and does not call focusChanged.
		if (i != screen) {
			int i5 = screen;
			screen = i;
			cursor = findFirstSelectable(screens[screen]);
			refreshItems(i5, i);
		}
	}
  
	public final int getItemAction(int itemIndex) { return getItemAt(itemIndex)[9] & 0xFF; }
  
	public final void setItemActionAndExtra(int itemIndex, int action, int extra) {
		setActionAndExtra(getItemAt(itemIndex), action, extra);
	}
  
	public final void setItemAction(int itemIndex, int action) { getItemAt(itemIndex)[9] = ((byte)action); }
  
	public static void setActionAndExtra(byte[] item, int action, int extra) {
		item[9] = ((byte)action);
		item[10] = ((byte)extra);
	}
  
	public final void linkItem(int screenIndex, int itemIndex, int slot)
	{
		byte[] tmp = getScreen(screenIndex);
		tmp[1] = ((byte)itemIndex);
		// itemIndex is used as a screen index here: byte 1 gets it, and byte 2 gets the offset of
		// that screen's slot whose item byte 2 equals slot, or -1.
		tmp[2] = ((byte)(slot == -1 ? slot : findSlot(getScreen(itemIndex), slot)));
	}
  
	/**
	 * Makes screen paramInt remember the current screen and cursor, so undoLink there comes back
	 * here.
	 */
	public final void saveLink(int paramInt) {
		byte[] arrayOfByte;
		(arrayOfByte = getScreen(paramInt))[1] = ((byte)screen);
		arrayOfByte[2] = ((byte)cursor);
	}
  
	public final void selectSlotFor(int paramInt) {
		cursor = findSlot(screens[screen], paramInt);
	}
  
	public final void clearDone() {
		doneMask = 0;
	}
  
	public final boolean isCurrentItem(byte[] paramArrayOfByte)
	{
		if (currentItem()[2] == paramArrayOfByte[2]) return true;
	
		return false;
	}
  
	public final void undoLink()
	{
		int i1 = screen;
		int i4 = cursor;
	
		byte[] tmp = currentScreen();
	
		screen = tmp[1];
		cursor = tmp[2];
	
		// The link is cleared after use, so each link serves one return.
		tmp[1] = -1;
		tmp[2] = -1;
	
		refreshItems(i1, screen);
		// With an empty link only the old screen's text handles are released and the focus hooks
		// are skipped.
		if ((screen == -1) || (cursor == -1)) return;
	
		focusChanged(screens[i1][i4] & 0xFF, screens[screen][cursor] & 0xFF);
	}
  
	public static boolean hasAction(byte[] item)
	{
		// Length above 9 means the action byte at 9 exists; the extra at 10 also needs length
		// above 10.
		if (item.length > 9) return true;
		return false;
	}
  
	public final void releaseItems(int screenIndex)
	{
		if ((screenIndex < 0) || (screenIndex >= 37)) return;
		
		byte[] darray = getScreen(screenIndex);
		// Slots sit from offset 12 onward, so i2+12 turns a slot number into its offset.
		for (int i2 = 0; i2 < slotCount(darray); i2++) {
			byte[] darray2;
			if (isTextField(darray2 = getSlotItem(darray, i2 + 12))) {
				byte handle = darray2[8];
				// The handle is cleared before being freed, so focusChanged later skips this item.
				darray2[8] = -1;
				GameMain.freeTextInput(handle);
			} 
		} 
	}
  
	public final void assignItems(int screenIndex)
	{
		if ((screenIndex < 0) || (screenIndex >= 37)) return;
		
		byte[] darray = getScreen(screenIndex);
		for (int i2 = 0; i2 < slotCount(darray); i2++) {
			byte[] darray2;
			if (isTextField(darray2 = getSlotItem(darray, i2 + 12))) {
				darray2[8] = ((byte)GameMain.allocTextInput());
			} 
		} 
	}
  
  
	public void refreshItems(int fromScreen, int toScreen)
	{
		releaseItems(fromScreen);
		assignItems(toScreen);
	}
  
	/**
	 * Only hides the text cursor of the item losing focus, and only when that item holds a text
	 * handle.
	 */
	public void focusChanged(int i1, int i4) {
		byte[] arrayOfByte;
		if (isTextField((arrayOfByte = getItemAt(i1)))) {
			if (arrayOfByte[8] == -1) {
				return;
			}
			GameMain.setTextCursorVisible(arrayOfByte[8], false);
		}
	}
  
	public void commitPending(int i1) {
		// Callers pass ids masked to 0..255, so while dialogItem is -1 this never matches.
		if (i1 == dialogItem) {
			doneMask |= doneBits;
			doneBits = 0;
		}
	}
  
	public final void moveTo(int target)
	{
		// Screen byte 5 equal to 1 makes the target remember this screen for undoLink.
		if (screens[screen][5] == 1) {
			saveLink(target);
		}
	
		int tmp = screen;
		screen = target;
		byte[] darray = currentScreen();
    
		cursor = findFirstSelectable(darray);
    
		refreshItems(tmp, screen);
		int cursorIndex = darray[cursor] & 0xFF;
		focusChanged(currentItem()[2] & 0xFF, cursorIndex);
	}
  
	private void dispatch(int n, int n2) {
		// Action 1 jumps to the screen named by extra and 3 goes back through the return link;
		// other actions, including 0 and the text-field action 2, do nothing here.
		switch (n) {
		case 1:
			moveTo(n2);
			break;
		case 3:
			undoLink();
			break;
		}
	}
  
	public final void activateCurrent()
	{
		dispatch(currentScreen()[8] & 0xFF, currentScreen()[9] & 0xFF);
	}
  
	public static int slotCount(byte[] paramArrayOfByte) {
		// Screens shorter than 12 bytes give a negative count, which the slot loops treat as
		// empty.
		return paramArrayOfByte.length - 12;
	}
  
	private byte[] getSlotItem(byte[] paramArrayOfByte, int paramInt) { return items[(paramArrayOfByte[paramInt] & 0xFF)]; }
  
	public final int findSlot(byte[] paramArrayOfByte, int paramInt) {
		// Returns the offset of the first slot whose item byte 2 equals paramInt, or -1.
		for (int i = 12; i < paramArrayOfByte.length; i++) {
			if ((getSlotItem(paramArrayOfByte, i)[2] & 0xFF) == paramInt) return i;
		}
	
		return -1;
	}
  
	public static void setTitleId(byte[] paramArrayOfByte, int paramInt) {
		GameMain.writeShort(paramArrayOfByte, 10, paramInt);
	}
  
	public static void setLabelId(byte[] paramArrayOfByte, int paramInt) {
		GameMain.writeShort(paramArrayOfByte, 3, paramInt);
	}
  
	public static void setLabel(byte[] paramArrayOfByte, int paramInt, String paramString)
	{
		GameMain.writeShort(paramArrayOfByte, 3, paramInt);
		// Overwrites the shared string table entry, so every item using this id shows the new
		// text.
		GameMain.strings[paramInt] = paramString;
	}
  
	public final void setItemLabelId(int paramInt, int paramInt2) {
		GameMain.writeShort(items[paramInt], 3, paramInt2);
	}
  
	public final void setItemLabel(int paramInt1, int paramInt2, String paramString)
	{
		GameMain.writeShort(items[paramInt1], 3, paramInt2);
		GameMain.strings[paramInt2] = paramString;
	}
  
	public static int getTitleId(byte[] paramArrayOfByte) {
		return GameMain.readShort(paramArrayOfByte, 10);
	}
  
	public static String getTitle(byte[] paramArrayOfByte) {
		return GameMain.strings[GameMain.readShort(paramArrayOfByte, 10)];
	}
  
	public static int getLabelId(byte[] paramArrayOfByte) {
		return GameMain.readShort(paramArrayOfByte, 3);
	}
	
	public final int getLabelIdOf(int itemIndex) {
		return GameMain.readShort(items[(itemIndex & 255)], 3);
	}
  
	public static String getLabel(byte[] paramArrayOfByte) {
		return GameMain.strings[GameMain.readShort(paramArrayOfByte, 3)];
	}
  
	public final boolean hasUsableSlot(int screenIndex)
	{
		byte[] tmp = screens[screenIndex];
		int nSlots = slotCount(tmp);
		for (int i1 = 12; i1 < 12 + nSlots; i1++) {
			byte[] darray;
			// A slot counts as usable with flag bytes 5 and 6 nonzero, byte 7 zero, and an action
			// other than 3 (going back).
			if (((darray = getSlotItem(tmp, i1))[6] != 0) && 
					(darray[5] != 0) && 
					(hasAction(darray)) && 
					(darray[9] != 3) && 
					(darray[7] == 0)) return true;
		}
    
		return false;
	}
  
	public final int findFirstVisible(byte[] paramArrayOfByte)
	{
		for (int i = 12; i < paramArrayOfByte.length; i++) {
			byte[] arrayOfByte;
			if ((getLabelId(arrayOfByte = getSlotItem(paramArrayOfByte, i)) != 2) && 
					(arrayOfByte[7] == 0)) return i;
		}
	
		// Falls back to the first slot (offset 12) when no slot qualifies; findFirstSelectable does
		// the same.
		return 12;
	}
  
	public final int findFirstSelectable(byte[] paramArrayOfByte)
	{
		for (int i1 = 12; i1 < paramArrayOfByte.length; i1++) {
			byte[] darray;
			// Requires flags 5 and 6 to equal exactly 1, stricter than handleInput's skip test,
			// which only rejects 0.
			if ((getLabelId(darray = getSlotItem(paramArrayOfByte, i1)) != 2) && 
					(darray[6] == 1) && 
					(darray[5] == 1) && 
					(darray[7] == 0)) return i1;
		}
	
		return 12;
	}
  
	public final boolean isTextField(byte[] item) {
		// Action 2 marks an editable text field.
		if ((hasAction(item)) && (item[9] == 2)) return true;
	
		return false;
	}
  
	public final void showMessage(int titleId, int labelId) {
		// Passing the current screen makes the dialog item return here when it is fired.
		openDialog(titleId, labelId, screen, -1, -1, 0);
	}
  
	public final void showMessageThen(int titleId, int labelId, int nextScreen) {
		openDialog(titleId, labelId, nextScreen, -1, -1, 0);
	}
  
	/**
	 * Writes into the screen at dialogScreen and the item at dialogItem, so both must have been set
	 * beforehand. nextScreen -1 stores action 0 with extra -1, otherwise action 1 with that extra.
	 * Then it moves to the dialog screen.
	 */
	public final void openDialog(int titleId, int labelId, int nextScreen, int leftSoftKey, int rightSoftKey, int backAction)
	{
		byte[] dialog = screens[dialogScreen];
    
		setTitleId(dialog, titleId);
		setItemLabelId(dialogItem, labelId);
    
		dialog[6] = ((byte)leftSoftKey);
		dialog[7] = ((byte)rightSoftKey);
		// activateCurrent reads byte 8 as the screen's action, with byte 9 as its extra.
		dialog[8] = ((byte)backAction);
    
		byte[] item = items[dialogItem];
    
		if (nextScreen != -1)
			setActionAndExtra(item, 1, nextScreen);
		else {
			setActionAndExtra(item, 0, -1);
		}
    
		// Clearing byte 5 stops moveTo from saving a return link when the dialog is left.
		dialog[5] = 0;
		moveTo(dialogScreen);
	}
}
