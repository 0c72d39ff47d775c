/*
 * File visitor that appends each entry the walk passes to visitFile, converted to java.io.File, to
 * a caller-supplied list. Directory handling is left to SimpleFileVisitor's defaults, so every
 * subtree is entered.
 */
package app.web2;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

final class FileCollector extends SimpleFileVisitor  {
	
	final List files;
	
	FileCollector(List list)
	{
		this.files = list;
	}

	public FileVisitResult collectFile(Path file, BasicFileAttributes attr) 
	{
		this.files.add(file.toFile());
		return FileVisitResult.CONTINUE;
	} 

	@Override
	public FileVisitResult visitFile(Object file, BasicFileAttributes attr)
	{
		return this.collectFile((Path) file, attr);
	}

}
