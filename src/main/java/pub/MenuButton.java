/*
 * Draws a button from one of its images, picked by the enabled and focused flags. With no suitable
 * image it draws a plain filled box with an outline. Its position and size are copied from a
 * LayoutRect or set later through the Widget base.
 */
package pub;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//! 菜单按钮.
public final class MenuButton extends Widget {
	//! 普通图像.
	private Image normalImage;
	//! 焦点图像.
	private Image focusedImage;
	//! 禁用图像.
	private Image disabledImage;

	//! 构造函数, 位置以后设置.
	public MenuButton() {
	}

	//! 构造函数(复制矩形).
	public MenuButton(LayoutRect r) {
		setBounds(r);
	}

	//! 设置图像: 普通, 焦点, 按下(不用), 禁用. 可以为null.
	public final void setImages(Image normal,Image focused,Image pressed,Image disabled) {
		// The pressed image is accepted but never stored, so it has no effect on drawing.
		normalImage=normal;
		focusedImage=focused;
		disabledImage=disabled;
	}

	//! 绘制按钮.
	public final void paint(Graphics g) {
		if(!visible) return;
		Image image=normalImage;
		// The disabled image takes priority over the focused one. A disabled, focused button with
		// no disabled image still shows its focused image.
		if(!enabled && disabledImage!=null) {
			image=disabledImage;
		} else if(focused && focusedImage!=null) {
			image=focusedImage;
		}
		if(image!=null) {
			// The image is drawn at its own size; width and height are ignored on this path.
			g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
			return;
		}
		// 没有图像时画一个简单的框.
		g.setColor(enabled?0xE0E0E0:0x909090);
		g.fillRect(x,y,width,height);
		g.setColor(focused?0xFF0000:0x404040);
		// Subtracting one keeps the outline inside the width by height bounds.
		g.drawRect(x,y,width-1,height-1);
	}
}
