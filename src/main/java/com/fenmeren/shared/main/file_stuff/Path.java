/*
 * Holds a slash-separated path as a string with no leading or trailing '/', where the empty string
 * is the root. String inputs pass through cleanPathname, so "/a/b/", "a/b" and "a/b/" give the
 * same state. addLevel and upLevel grow or shrink the path, and resolve combines them to walk "."
 * and ".." segments. Getters add slashes back only on output, in whichever form the caller asks
 * for.
 */
package com.fenmeren.shared.main.file_stuff;

public final class Path
{
	
	private static final String EMPTY_STRING = "";
	public static final String DIV_STR = "/";
	/**
	 * Derived from DIV_STR so the char and string forms of the separator cannot drift apart.
	 */
	public static final char DIV_CHR = DIV_STR.charAt(0);
	public static final String PATH_CUR = ".";
	public static final String PATH_BACK = "..";
	
	/**
	 * Empty means root. Setters store it without the slashes that cleanPathname trims from the
	 * ends, but slashes inside, even doubled ones as in "a//b", are kept.
	 */
	private String path;
	
	public Path()
	{
		this.gotoRoot();
	}
	
	public Path(String pathString)
	{
		this.setPath(pathString);
	}
	

	public Path(String pathString, String nameString)
	{
		this(pathString);
		this.addLevel(nameString);
	}
	
	public Path(Path pathInstance)
	{
		// Copies the other Path's already-clean field without cleaning it again; a null source
		// gives the root.
		this.path = (pathInstance != null) ? pathInstance.path : EMPTY_STRING;
	}
	
	public Path(Path pathInstance, String nameString)
	{
		this(pathInstance);
		this.addLevel(nameString);
	}
	
	@Override
	public final Path clone()
	{
		return new Path(this.path);
	}
	
	public static final Path clone(Path pathInstance)
	{
		// A null argument yields a fresh root Path instead of throwing.
		return (pathInstance != null) ? pathInstance.clone() : new Path();
	}
	
	public final void setPath(String pathString)
	{
		this.path = cleanPathname(pathString);
	}
	
	public final String getPathString()
	{
		// Example: "a/b" gives "/a/b/", while the root gives a single "/" rather than "//".
		return (this.path.isEmpty()) ? DIV_STR : DIV_STR + this.path + DIV_STR;
	}
	
	public final String getAbsString()
	{
		return this.getString(true, false);
	}
	
	public final String getEndString()
	{
		return this.getString(false, true);
	}
	
	public final String getRawString()
	{
		return this.path;
	}
	
	/**
	 * Example with path "a/b": (true, false) gives "/a/b" and (false, true) gives "a/b/". At the
	 * root, asking for either slash yields one "/", and asking for none yields "".
	 */
	public final String getString(boolean leading_slash, boolean trailing_slash)
	{
		
		StringBuilder sb = new StringBuilder();
		
		if (this.path.isEmpty())
		{
			if (leading_slash || trailing_slash)
				sb.append(DIV_CHR);
		}
		else
		{
			if (leading_slash)
				sb.append(DIV_CHR);
			
			sb.append(this.path);
			
			if (trailing_slash)
				sb.append(DIV_CHR);
		}
		
		return sb.toString();
	}

	public final boolean isRoot() { return this.path.isEmpty(); }
	/**
	 * A null Path or String counts as the root, matching how the constructors treat null.
	 */
	public static final boolean isRoot(Path path) { return ( (path == null) || path.isRoot() ); }
	public static final boolean isRoot(String pathString) { return ( (pathString == null) || cleanPathname(pathString).isEmpty() ); }
	
	public final void gotoRoot() { this.path = EMPTY_STRING; }
	
	/**
	 * Returns null at the root; otherwise the text before the first '/', e.g. "a" for "a/b/c".
	 */
	public final String getFirstLevel()
	{
		if (this.path.isEmpty())
			return null;
		
		final int index = this.path.indexOf(DIV_CHR);
		return (index == -1) ? this.path : this.path.substring(0, index);
	}
	
	/**
	 * Returns null at the root; otherwise the text after the last '/', e.g. "c" for "a/b/c", or
	 * the whole path when it has no slash.
	 */
	public final String getLastLevel()
	{
		if (this.path.isEmpty())
			return null;
		
		final int i = this.path.lastIndexOf(DIV_CHR);
		return (i == -1) ? this.path : this.path.substring(i + 1);
	}
	
	/**
	 * Cleans the argument first, so "/c/" adds "c", and "c/d" adds two segments at once. Returns
	 * false and leaves the path unchanged when the argument is null or only slashes.
	 */
	public final boolean addLevel(String pathString)
	{
		
		String temp = cleanPathname(pathString);
		
		//	discard empty chunk
		if (temp.isEmpty())
			return false;

		if (this.path.isEmpty())
			this.path = temp;
		else
			this.path = this.path + DIV_STR + temp;
		
		return true;
	}
	
	public final boolean upLevel()
	{
		// True only when one level was removed, so this is false at the root.
		return ( this.upLevel(1) == 1 );
	}
	
	/**
	 * Scans backwards for one '/' per level and cuts at the last slash found; running out of
	 * slashes empties the path. Returns the number of levels removed, capped by the depth.
	 * Example: "a/b/c" with 2 finds slashes at 3 and then 1, giving "a" and returning 2; "a/b"
	 * with 5 gives the root and returns 2; zero, a negative count or the root returns 0 and
	 * changes nothing.
	 */
	public final int upLevel(int levels)
	{
		
		int cur = 0;
		
		if ( (levels > 0) && (!this.path.isEmpty()) )
		{
			int pos = this.path.length();
			
			do
				pos = this.path.lastIndexOf(DIV_CHR, pos - 1);
			while ( (++cur < levels) && (pos != -1) );
			
			this.path = (pos != -1) ? this.path.substring(0, pos) : EMPTY_STRING;
		}
		
		return cur;
	}
	
	/**
	 * Counts slashes plus one, so "a/b/c" is 3 and the root is 0; a doubled slash counts an empty
	 * segment.
	 */
	public final int deepLevel()
	{
		
		int ret;
		
		if (this.path.isEmpty())
			ret = 0;
		else
		{
			ret =1;
			for (int i = 0; i < this.path.length(); i++)
				if (this.path.charAt(i) == DIV_CHR)
					ret++;
		}
		
		return ret;
	}
	
	public final String[] getLevels()
	{

		// The root gets an empty array rather than split's single empty string; "a//b" yields an
		// empty middle element.
		if (this.path.isEmpty())
			return new String[0];
		else
			return this.path.split(DIV_STR);
	}
	
	public static final Path fromLevels(String[] level)
	{
		return (level != null) ? fromLevels(level, 0, level.length) : new Path();
	}
	
	/**
	 * Null and empty entries are skipped, and the range is clipped to the array end. A null or
	 * empty array, a negative or out-of-range offset, or a non-positive length gives the root.
	 * Example: {"a", null, "b"} builds "/a/b", and the String constructor strips its leading
	 * slash, giving "a/b".
	 */
	public static final Path fromLevels(String[] level, int offset, int length)
	{
		
		Path path;
		
		if ( (level == null) || (level.length <= 0) || (offset < 0) || (length <= 0) || (offset >= level.length) )
			path = new Path();
		else
		{
			final int max_length = offset + length;
			StringBuilder ret = new StringBuilder();
			String lev;
			for (int i = offset; (i < max_length) && (i < level.length); i++)
				if ( (lev = level[i]) != null && !lev.isEmpty() )
				{
					ret.append(DIV_CHR);
					ret.append(lev);
				}
			
			path = new Path(ret.toString());
		}
		
		return path;
	}
	
    @Override
    public final String toString() { return this.getPathString(); }
	
    @Override
    public final boolean equals(Object o)
    {
    	if (o == this)
    		return true;
    	else if (o == null)
    		return false;
    	else if (o instanceof Path)
    		return this.path.equals( ((Path)o).path );
    	else if (o instanceof String)
    		return this.path.equals( cleanPathname((String)o));
    	else
    		return false;
    }
    
    @Override
    public final int hashCode() { return this.path.hashCode(); }
	
	/**
	 * Trims every leading and trailing '/' but nothing inside. The end loop stops at start, so
	 * "///" gives substring(3, 3), which is "". Null also gives "".
	 */
	public static final String cleanPathname(String pathString)
	{
		
		String s;
		
		if (pathString != null)
		{
			final int len = pathString.length();
			int start;
			int end;
			for (start = 0; (start < len) && (pathString.charAt(start) == DIV_CHR); start++);
			for (end = len - 1; (end > start) && (pathString.charAt(end) == DIV_CHR); end--);

			s = pathString.substring(start, end + 1);
		}
		else
			s = EMPTY_STRING;
		
		return s;
	}
	
	public static final String endSlash(String s)
	{
		// Null stays null, an empty string becomes "/", and a '/' is appended only when the string
		// does not already end with one.
		return
			(s == null) ? null :
				 (s.isEmpty()) ? DIV_STR :
					 (s.charAt(s.length() - 1) != Path.DIV_CHR) ? s + Path.DIV_CHR :
						 s;
	}
	 
	/**
	 * Returns a raw string with no leading slash, and the name is not cleaned. Examples: path "a"
	 * with "b" gives "a/b", the root with "b" gives "b", and an empty or null name gives just the
	 * path.
	 */
	public static final String join(Path path, String name)
	{
		if (path == null)
			path = new Path();

		if (name == null)
			name = EMPTY_STRING;
		
		return ( (path.isRoot()) || (name.isEmpty()) ) ? path.getRawString() + name : path.getRawString() + DIV_STR + name;
	}
	
	public static final Path resolve(String resolve_path)
	{
		return resolve((Path)null, resolve_path);
	}
	
	public static final Path resolve(String current_path, String resolve_path)
	{
		return resolve(new Path(current_path), resolve_path);
	}
	
	/**
	 * A resolve_path starting with "/" restarts from the root; otherwise resolution starts from a
	 * copy of current_path (null means root), so current_path itself is never changed. For each
	 * segment, "." is ignored, ".." climbs one level (nothing happens at the root), and addLevel
	 * drops the empty segments left by doubled slashes. Example: "a/b" with "../c/./d" gives
	 * "a/c/d".
	 */
	public static final Path resolve(Path current_path, String resolve_path)
	{
		
		Path ret = new Path( (resolve_path != null) && resolve_path.startsWith(DIV_STR) ? null : current_path);
		
		for (String level: new Path(resolve_path).getLevels())
			if (!level.equals(Path.PATH_CUR))
				if (level.equals(Path.PATH_BACK))
					ret.upLevel();
				else
					ret.addLevel(level);
		
		return ret;
	}
}
