package app.web2;

public class DefaultReport extends SqlQueries {
}
