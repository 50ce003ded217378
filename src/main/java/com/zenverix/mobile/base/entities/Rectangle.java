/*
 * An integer rectangle given by an x, y position plus width and height, with plain getters and
 * setters.
 */
package com.zenverix.mobile.base.entities;

public class Rectangle {
	
	private int _x;
	private int _y;
	private int _width;
	private int _height;
	
    public Rectangle(int x, int y, int width, int height) {
    	super();
    	_x = x;
    	_y = y;
    	_width = width;
    	_height = height;
    }
    
    /**
     * Places the rectangle at 0, 0 and takes only its size.
     */
    public Rectangle(int width, int height) {
    	this(0, 0, width, height);
    }

	public int getX() {
		return _x;
	}

	public void setX(int x) {
		this._x = x;
	}

	public int getY() {
		return _y;
	}

	public void setY(int y) {
		this._y = y;
	}

	public int getWidth() {
		return _width;
	}

	public void setWidth(int width) {
		this._width = width;
	}

	public int getHeight() {
		return _height;
	}

	public void setHeight(int height) {
		this._height = height;
	} 
}
