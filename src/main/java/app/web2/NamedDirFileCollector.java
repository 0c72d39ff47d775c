/*
 * File visitor that collects files into a caller-supplied list and prunes the walk by directory
 * name. Unlike FilteredFileCollector, it keeps no record of the directories it prunes.
 */
package app.web2;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

final class NamedDirFileCollector extends SimpleFileVisitor {
	
	final List files;
	final String name;
	
	NamedDirFileCollector(List list, String s)
	{
		this.files = list;
		this.name = s;
	}

	public FileVisitResult collectFile(Path file, BasicFileAttributes attr) {
		
		this.files.add( file.toFile() );
		return FileVisitResult.CONTINUE;
    } 

    // only descends into directories whose path ends with the given name
    public FileVisitResult filterDirectory(Path dir, BasicFileAttributes attr) {

        // Matching is by whole path elements, not characters: with name logs, /var/logs passes but
        // /var/mylogs does not. The start directory is checked too, so a root that does not match
        // yields an empty list.
        if ( !dir.endsWith(name) ) {
			return FileVisitResult.SKIP_SUBTREE;
		}
		
		return FileVisitResult.CONTINUE;
    }  	

	@Override
	public FileVisitResult visitFile(Object file, BasicFileAttributes attr) {
		return this.collectFile((Path) file, attr);
	}

	@Override
	public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attr) {
		return this.filterDirectory((Path) dir, attr);
	}
}
