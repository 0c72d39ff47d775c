/*
 * File visitor that gathers files into one caller-supplied list while pruning directories by name.
 * Each pruned directory is recorded in a second list, and the walk enters only directories whose
 * own path ends with the configured name.
 */
package app.web2;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

final class FilteredFileCollector extends SimpleFileVisitor {
	
	final List files;
	final String name;
	final List skipped;
	
	FilteredFileCollector(List list, String s, List list2)
	{
		this.files = list;
		this.name = s;
		this.skipped = list2;
	}

	public FileVisitResult collectFile(Path file, BasicFileAttributes attr) {
		
		this.files.add( file.toFile() );
		return FileVisitResult.CONTINUE;
    } 

    // skips and records directories whose path does not end with the given name
    public FileVisitResult filterDirectory(Path dir, BasicFileAttributes attr) {

        // Path.endsWith compares whole name elements, and the walk's start directory also comes
        // through here. Walking /data/logs with name logs enters it, but its child /data/logs/2020
        // is skipped and added to the skipped list.
        if ( !dir.endsWith(name) ) {
			this.skipped.add( dir.toFile() );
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
