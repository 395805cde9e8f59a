DROP TABLE IF EXISTS employee;
CREATE TABLE employee (
	emp_id INTEGER NOT NULL PRIMARY KEY,
	emp_fname VARCHAR(40) NOT NULL,
	emp_lname VARCHAR(40) NOT NULL,
	dept_id INTEGER,
	phone VARCHAR(20),
	salary DECIMAL(10,2),
	start_date DATE
);
INSERT INTO employee VALUES (102, 'Fran', 'Whitney', 100, '6175553985', 45700.00, '1984-08-28');
INSERT INTO employee VALUES (105, 'Matthew', 'Cobb', 100, '6175553840', 62000.00, '1985-01-01');
INSERT INTO employee VALUES (129, 'Philip', 'Chin', 200, '6175553011', 38500.00, '1985-07-08');
INSERT INTO employee VALUES (148, 'Julie', 'Jordan', 300, '6175557835', 51432.00, '1987-10-04');
INSERT INTO employee VALUES (160, 'Robert', 'Breault', 100, '6175553099', 57490.00, '1988-03-06');
