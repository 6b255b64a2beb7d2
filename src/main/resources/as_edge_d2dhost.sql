-- the agents (D2D) an application manages; protocol: 0 = unknown, 1 = HTTP, 2 = HTTPS
CREATE TABLE as_edge_d2dhost (
    rhostid INT PRIMARY KEY,
    rhostname VARCHAR(255) NOT NULL,
    port INT NOT NULL,
    protocol INT NOT NULL
);
